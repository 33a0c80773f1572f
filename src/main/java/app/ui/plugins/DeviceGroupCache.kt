/*
 * Loads saved device groups from a JSON file in the data folder into memory, each keyed by its
 * group name.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.json.Json

/** The device groups (a name and its device serials) saved in `device-groups.json`. */
object DeviceGroupCache {
    private val file: File get() = File(AppPaths.dataDir, "device-groups.json")
    private var groups: Map<String, List<String>> = emptyMap()

    fun restore() {
        if (!file.exists()) return
        // A missing file leaves the current groups unchanged. An unreadable or malformed file is
        // logged and replaces the groups with an empty map.
        groups = runCatching { Json.decodeFromString<Map<String, List<String>>>(file.readText()) }
            .onFailure { AppLogger.w("DeviceGroupCache", "Couldn't read ${file.name}", it) }
            .getOrDefault(emptyMap())
    }
}
