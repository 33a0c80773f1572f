package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths

/**
 * Deletes the secrets file and key that an earlier reset moved aside (`secrets.enc.reset-<time>`,
 * `secrets.key.reset-<time>`): a reset happens when the key no longer opens the file, so they
 * hold nothing the app can read.
 */
object LegacySecretCleanup {
    private val leftover = Regex("""secrets\.(enc|key)\.reset-\d+""")

    fun run() {
        AppPaths.dataDir.listFiles().orEmpty()
            .filter { it.isFile && leftover.matches(it.name) }
            .forEach { if (!it.delete()) AppLogger.w("LegacySecretCleanup", "Couldn't delete ${it.name}") }
    }
}
