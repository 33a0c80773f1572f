package app.ui.plugins

import androidx.compose.runtime.Composable

/** Holds the floating run panel: shows [content] while [visible]. */
@Composable
fun PanelSurface(visible: Boolean, content: @Composable () -> Unit) {
    if (visible) content()
}
