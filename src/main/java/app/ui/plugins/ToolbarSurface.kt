package app.ui.plugins

import androidx.compose.runtime.Composable

/** Holds the floating run chip: shows [content] while [visible]. */
@Composable
fun ToolbarSurface(visible: Boolean, content: @Composable () -> Unit) {
    if (visible) content()
}
