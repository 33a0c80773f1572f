package app.ui.plugins

/** The built-in log plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object LogPlugins {
    fun create(): List<LoadedPlugin> = emptyList()
}
