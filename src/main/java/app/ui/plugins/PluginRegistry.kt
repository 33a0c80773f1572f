package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File

/** The plugins the app knows; at start it finds the ones installed in the data folder's `plugins`. */
object PluginRegistry {
    private val pluginsDir: File get() = File(AppPaths.dataDir, "plugins")
    private var installedIds: List<String> = emptyList()

    /** [scanInstalled] lists the installed plugins' folders; the folder is made either way. */
    fun initialize(scanInstalled: Boolean) {
        pluginsDir.mkdirs()
        if (!scanInstalled) return
        installedIds = pluginsDir.listFiles().orEmpty().filter { it.isDirectory }.map { it.name }.sorted()
        AppLogger.i("PluginRegistry", "${installedIds.size} plugin(s) installed")
    }
}
