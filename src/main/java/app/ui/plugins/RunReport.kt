package app.ui.plugins

/** A finished run in the run history: what ran ([title]) on which device ([target]), and how it ended. */
data class RunReport(
    val runId: String,
    val title: String,
    val target: String,
    val state: RunState,
    val startedAt: Long,
    val finishedAt: Long,
)
