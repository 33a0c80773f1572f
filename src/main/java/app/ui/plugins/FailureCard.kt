package app.ui.plugins

/**
 * A card for a scenario or chain run that is going or failed: where it is ([currentIndex] of
 * [total], one-based), what failed and why, and [onRetry] to run it again once it failed.
 * [presetId] is the scenario's or chain's id; [slotIndex] the failed step, for a step retry.
 */
data class FailureCard(
    val type: IconSet,
    val title: String,
    val state: RunState,
    val startedAt: Long?,
    val finishedAt: Long? = null,
    val currentIndex: Int = 0,
    val total: Int = 0,
    val stepName: String? = null,
    val blockedCount: Int = 0,
    val failedCount: Int = 0,
    val message: String? = null,
    val errorDetail: String? = null,
    val presetId: String = "",
    val slotIndex: Int? = null,
    val onRetry: (() -> Unit)? = null,
)
