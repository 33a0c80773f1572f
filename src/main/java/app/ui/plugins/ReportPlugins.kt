package app.ui.plugins

/** The built-in report plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object ReportPlugins {
    fun create(workspace: AppStore): List<LoadedPlugin> = emptyList()
}
