package app.ui.plugins

/** The status bar's run: the scenario or chain ([selection], named [title]) that runs or ran last, and how it stands. */
data class ServiceSnapshot(
    val runState: RunState,
    val startedAt: Long?,
    val finishedAt: Long?,
    val selection: PipelineSelection,
    val title: String,
)
