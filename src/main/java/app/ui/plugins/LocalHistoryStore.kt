package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * The flows' local history, kept in the data folder (local-history/<flow id>/<time>.ds): each
 * edit keeps the text the flow had before it, for [KEEP_DAYS] days.
 */
class LocalHistoryStore private constructor(private val root: File) {
    /** Keeps [previous], the text flow [flowId] had before it became [current]. */
    fun record(flowId: String, previous: String, current: String) {
        if (previous == current) return
        val latest = versionsOf(flowId).firstOrNull()
        if (latest != null && readContent(latest) == previous) return
        val dir = File(root, flowId).apply { mkdirs() }
        var time = System.currentTimeMillis()
        while (File(dir, "$time$EXTENSION").exists()) time++
        runCatching { File(dir, "$time$EXTENSION").writeText(previous) }
            .onFailure { AppLogger.w(TAG, "Couldn't keep a version of $flowId", it) }
    }

    /** Flow [flowId]'s kept versions, newest first. */
    fun versionsOf(flowId: String): List<LocalVersion> =
        File(root, flowId).listFiles().orEmpty()
            .mapNotNull { file -> file.name.removeSuffix(EXTENSION).toLongOrNull()?.let { LocalVersion(file, it) } }
            .sortedByDescending { it.timestamp }

    /** The text of [version], or null when it can't be read any more. */
    fun readContent(version: LocalVersion): String? = runCatching { version.file.readText() }.getOrNull()

    private fun prune(flowId: String, now: Long) {
        versionsOf(flowId).filter { now - it.timestamp > KEEP_DAYS * DAY_MS }.forEach { it.file.delete() }
    }

    companion object {
        const val KEEP_DAYS = 30
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val EXTENSION = ".ds"
        private const val TAG = "LocalHistoryStore"

        /** The local history, with flow [flowId]'s versions older than [KEEP_DAYS] days dropped. */
        fun open(flowId: String): LocalHistoryStore =
            LocalHistoryStore(File(AppPaths.dataDir, "local-history")).also { it.prune(flowId, System.currentTimeMillis()) }
    }
}
