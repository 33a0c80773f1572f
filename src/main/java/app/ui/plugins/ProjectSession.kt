package app.ui.plugins

/**
 * Everything live while a project is open, owned together so opening another project can
 * take it all down as one.
 *
 * [workspace] may be null; closing then skips it and stops just the translations, paramProfiles and appProfiles.
 */
class ProjectSession(
    val projectName: String?,
    val timer: ProjectSwitchTimer,
    val appProfiles: AppProfiles,
    val paramProfiles: PanelState,
    val translations: ScreenTheme,
    val workspace: AppStore?,
) {

    fun close() {
        // Runs in this order: workspace, translations, paramProfiles, appProfiles. Each step runs only if the one
        // before returns.
        workspace?.close()
        translations.stop()
        paramProfiles.stop()
        appProfiles.stop()
    }
}
