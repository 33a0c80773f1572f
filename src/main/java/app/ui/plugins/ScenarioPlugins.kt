package app.ui.plugins

/** The built-in scenario plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object ScenarioPlugins {
    fun create(workspace: AppStore, profiles: AppProfiles, params: PanelState, texts: ScreenTheme): List<LoadedPlugin> = emptyList()
}
