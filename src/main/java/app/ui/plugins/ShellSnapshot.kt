package app.ui.plugins

/**
 * The run session at one moment, for the floating run panel: whether a run is going, the last
 * queued run ([lastRequest]), what runs or ran last ([title], its [state], at [current] of [total]
 * since [startedAt]), the last finished run ([lastReport]) and what Retry runs again ([shown], kind to id).
 */
data class ShellSnapshot(
    val busy: Boolean = false,
    val lastRequest: PendingReport? = null,
    val title: String? = null,
    val state: RunState? = null,
    val current: Int = 0,
    val total: Int = 0,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val lastReport: RunReport? = null,
    val shown: Pair<String, String>? = null,
) {
    fun isBusy(): Boolean = busy
}
