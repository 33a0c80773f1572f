package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.UUID

/**
 * This install's console id (made once and kept in the data folder), which the session's plugins
 * read, and whether a project may use plugins: while the licence or the trial is in force.
 */
object ConsoleIdProvider {
    private val file: File get() = File(AppPaths.dataDir, "console-id")

    /** This install's id, or null when it can neither be read nor kept. */
    @Synchronized
    fun currentId(): String? = runCatching {
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { id -> file.apply { parentFile.mkdirs() }.writeText(id) }
    }.onFailure { AppLogger.w("ConsoleIdProvider", "Couldn't keep the console id", it) }.getOrNull()

    /** Whether the project [projectId] may use plugins now. */
    fun isAllowed(projectId: String): Boolean = !LicenseSimulator.narrow(DialogHost.entitlements().value).locked
}
