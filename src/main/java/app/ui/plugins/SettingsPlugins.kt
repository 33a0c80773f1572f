package app.ui.plugins

/** The built-in settings plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object SettingsPlugins {
    fun create(workspace: AppStore, profiles: AppProfiles): List<LoadedPlugin> = emptyList()
}
