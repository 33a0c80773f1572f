package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Local counters of how the app is used, kept in `usage-counters.json`; never sent anywhere. */
object UsageCounters {
    private val file: File get() = File(AppPaths.dataDir, "usage-counters.json")

    /** Counts this launch. */
    fun start() {
        val counts = runCatching { Json.decodeFromString<Map<String, Long>>(file.readText()) }
            .getOrDefault(emptyMap())
        val updated = counts + ("launches" to (counts["launches"] ?: 0L) + 1)
        runCatching {
            file.parentFile.mkdirs()
            file.writeText(Json.encodeToString(updated))
        }.onFailure { AppLogger.w("UsageCounters", "Couldn't write ${file.name}", it) }
    }
}
