package app.ui.plugins

import androidx.compose.ui.unit.dp

/** How far the ghost tab floats right of and above the pointer. */
object GhostPointerOffset {
    val right = 12.dp
    val up = 10.dp
}
