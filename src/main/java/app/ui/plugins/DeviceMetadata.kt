package app.ui.plugins

import ge.devtool.app.APP_VERSION
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.UUID

/**
 * What usage events and crash reports say about this install: a random install id (kept in the
 * data folder's `install-id`), the app version, OS and processor type. No machine name or path.
 */
object DeviceMetadata {
    private val file: File get() = File(AppPaths.dataDir, "install-id")

    var installId: String = ""
        private set

    /** Reads this install's id, making one on the first start. */
    fun restore() {
        installId = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { id ->
                runCatching { file.parentFile.mkdirs(); file.writeText(id) }
                    .onFailure { AppLogger.w("DeviceMetadata", "Couldn't keep the install id", it) }
            }
    }

    fun properties(): Map<String, String> = mapOf(
        "app_version" to APP_VERSION,
        "os" to System.getProperty("os.name").orEmpty(),
        "arch" to System.getProperty("os.arch").orEmpty(),
    )
}
