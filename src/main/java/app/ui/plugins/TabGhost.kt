package app.ui.plugins

import androidx.compose.ui.geometry.Offset

/** What the ghost shows: the dragged tab's label and the pointer position. */
data class TabGhost(val label: String, val pointer: Offset)
