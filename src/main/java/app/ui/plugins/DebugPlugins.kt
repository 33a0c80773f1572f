package app.ui.plugins

/** The built-in debug plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object DebugPlugins {
    fun create(): List<LoadedPlugin> = emptyList()
}
