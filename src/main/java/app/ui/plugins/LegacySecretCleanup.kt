package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * Deletes the plain-text secrets file an older build kept in the data folder; secrets now live
 * only in the encrypted store.
 */
object LegacySecretCleanup {
    fun run() {
        val legacy = File(AppPaths.dataDir, "secrets.json")
        if (legacy.isFile && !legacy.delete()) AppLogger.w("LegacySecretCleanup", "Couldn't delete ${legacy.name}")
    }
}
