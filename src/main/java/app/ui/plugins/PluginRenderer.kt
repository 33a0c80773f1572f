package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws a plugin's tab from a key and its parameters; [drawsOwnCards] when it brings its own cards. */
interface PluginRenderer {
    val drawsOwnCards: Boolean

    fun content(key: String, params: Any?, modifier: Modifier): @Composable () -> Unit
}
