package app.ui.plugins

/** Sums up finished runs for the run results message. */
object ResultSummarizer {
    /** One line a run, "<title> passed on <device> in 3s"; null with no runs. */
    fun summarize(results: List<RunReport>): String? = results.takeIf { it.isNotEmpty() }?.joinToString("\n") {
        "${it.title} ${it.state.name.lowercase()} on ${it.target} in ${((it.finishedAt - it.startedAt) / 1000).coerceAtLeast(0)}s"
    }
}
