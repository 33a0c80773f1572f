package app.ui.plugins

import ge.devtool.app.storage.AppLogger

/**
 * Times the phases of opening a project, for AppLogger.
 *
 * [measure] wraps each phase and [addDuration] credits one phase measured elsewhere.
 */
class ProjectSwitchTimer(private val projectName: String?) {
    private val startNanos = System.nanoTime()
    /**
     * Keeps phases in the order they were first recorded.
     */
    private val durations = LinkedHashMap<String, Long>()
    private var closed = false

    fun <T> measure(name: String, block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // The phase is recorded even when the block throws.
            addDuration(name, System.nanoTime() - start)
        }
    }

    fun addDuration(name: String, nanos: Long) {
        // Repeated names add up: two "load" phases of 3 ms and 4 ms log as "load 7".
        durations[name] = (durations[name] ?: 0L) + nanos
    }

    /** Writes the summary line, once. A no-op without a project name. */
    fun finish() {
        if (closed || projectName == null) return
        closed = true
        val totalMs = (System.nanoTime() - startNanos) / 1_000_000
        AppLogger.i(
            "ProjectSwitch",
            "Opened project $projectName in ${totalMs} ms: ${durations.entries.joinToString { (name, nanos) -> "$name ${nanos / 1_000_000}" }}"
        )
    }
}
