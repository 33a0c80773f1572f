package app.ui.plugins

/** The built-in tool plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object ToolPlugins {
    fun create(workspace: AppStore): List<LoadedPlugin> = emptyList()
}
