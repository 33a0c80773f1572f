package app.ui.plugins

import androidx.compose.runtime.Composable

/** Draws a loaded plugin's own tab body. */
object PluginBodyRenderer {
    @Composable
    fun render(entryId: String, plugin: LoadedPlugin) {
        plugin.body?.invoke()
    }
}
