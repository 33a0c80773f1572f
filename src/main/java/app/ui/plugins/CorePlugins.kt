package app.ui.plugins

/** The built-in core plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object CorePlugins {
    fun create(workspace: AppStore, params: () -> Map<String, String>, values: () -> Map<String, String>): List<LoadedPlugin> = emptyList()
}
