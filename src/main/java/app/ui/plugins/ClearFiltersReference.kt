package app.ui.plugins

/**
 * Wraps the toolbar refresh as a function object. dialogBody creates a new instance on every run.
 */
internal class ClearFiltersReference(
    private val receiver: PluginActionController
) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
