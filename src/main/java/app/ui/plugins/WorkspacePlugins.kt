package app.ui.plugins

/** The built-in workspace plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object WorkspacePlugins {
    fun create(workspace: AppStore): List<LoadedPlugin> = emptyList()
}
