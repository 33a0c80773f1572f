package app.ui.plugins

/** The built-in extra plugins loaded into an open project. This build ships none; installed plugins come from the marketplace. */
internal object ExtraPlugins {
    fun create(): List<LoadedPlugin> = emptyList()
}
