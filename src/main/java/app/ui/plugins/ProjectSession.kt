package app.ui.plugins

/**
 * Everything live while a project is open, owned together so opening another project can
 * take it all down as one.
 *
 * [workspace] may be null; closing then skips it and stops just the cache, monitor and watcher.
 */
class ProjectSession(
    val projectName: String?,
    val timer: ProjectSwitchTimer,
    val watcher: AppProfiles,
    val monitor: PanelState,
    val cache: ScreenTheme,
    val workspace: AppStore?,
) {

    fun close() {
        // Runs in this order: workspace, cache, monitor, watcher. Each step runs only if the one
        // before returns.
        workspace?.close()
        cache.stop()
        monitor.stop()
        watcher.stop()
    }
}
