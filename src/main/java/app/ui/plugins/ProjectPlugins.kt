package app.ui.plugins

/** The built-in project plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object ProjectPlugins {
    fun create(workspace: AppStore): List<LoadedPlugin> = emptyList()
}
