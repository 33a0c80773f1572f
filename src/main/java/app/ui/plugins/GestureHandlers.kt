package app.ui.plugins

import androidx.compose.ui.geometry.Offset

/**
 * A pane's tab drag callbacks: [onDragStart] follows the pointer (null ends the drag), [onTap]
 * is the release point, [onDrop] a reorder inside the pane.
 */
class GestureHandlers(
    val onDragStart: (String, Offset?) -> Unit,
    val onTap: (String, Offset) -> Unit,
    val onDrop: (String, Int) -> Unit,
)
