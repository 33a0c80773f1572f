package app.ui.plugins

import kotlinx.serialization.Serializable

/** A finished run in the run history: what ran ([title]) on which device ([target]), how it ended, and its steps or links ([events]). */
@Serializable
data class RunReport(
    val runId: String,
    val title: String,
    val target: String,
    val state: RunState,
    val startedAt: Long,
    val finishedAt: Long,
    val events: List<RunHistory.Event> = emptyList(),
)
