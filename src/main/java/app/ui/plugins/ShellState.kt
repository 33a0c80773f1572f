package app.ui.plugins

/** What the floating run panel and its chip show: the run's title and state, its progress, and the failed run to look at. */
data class ShellState(
    val title: String,
    val state: RunState,
    val progress: String,
    val failedReport: RunReport?,
)
