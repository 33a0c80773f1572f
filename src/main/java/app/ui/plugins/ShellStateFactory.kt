package app.ui.plugins

/** Builds the floating run panel's [ShellState] from the run session's [ShellSnapshot] at [nowMillis]. */
object ShellStateFactory {
    /** Null before the first run. */
    fun create(snapshot: ShellSnapshot, nowMillis: Long): ShellState? {
        val title = snapshot.title ?: return null
        val state = snapshot.state ?: return null
        val end = if (state == RunState.RUNNING) nowMillis else snapshot.finishedAt ?: nowMillis
        val seconds = ((end - (snapshot.startedAt ?: end)) / 1000).coerceAtLeast(0)
        val where = if (snapshot.total > 0) "${snapshot.current} / ${snapshot.total} \u00b7 " else ""
        val failed = snapshot.lastReport?.takeIf { it.state == RunState.FAILED && state == RunState.FAILED }
        return ShellState(title, state, "$where${state.name.lowercase()} \u00b7 ${seconds}s", failed)
    }
}
