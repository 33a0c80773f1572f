package app.ui.plugins

/** The session's finished runs ([RunReport]s), where the History tab reads a run's title, device and end. */
class RunHistoryModel(private val reports: List<RunReport>) {
    /** The last record of run [runId]: a chain's own record follows its members' (which share its run id). */
    fun report(runId: String): RunReport? = reports.lastOrNull { it.runId == runId }

    /** Run [runId] in a line: what ran, where, how it ended. */
    fun summary(runId: String): String =
        report(runId)?.let { "${it.title} on ${it.target} \u00b7 ${it.state.name.lowercase()}" } ?: "Run $runId"
}
