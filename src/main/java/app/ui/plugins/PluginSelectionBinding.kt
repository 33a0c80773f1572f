/*
 * Closure that passes the bound item to onSelect when invoked.
 */
package app.ui.plugins

private class PluginSelectionBinding(private val onSelect: (PluginItem) -> Unit, private val item: PluginItem) : () -> Unit {
    override fun invoke() = onSelect(item)
}
