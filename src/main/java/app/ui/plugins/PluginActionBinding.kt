/*
 * Closure that, when invoked, sets model.selectedId to the bound item's id.
 */
package app.ui.plugins

private class PluginActionBinding(private val model: PluginScreenState, private val item: PluginItem) : () -> Unit {
    override fun invoke() { model.selectedId = item.id }
}
