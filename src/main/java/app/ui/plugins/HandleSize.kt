package app.ui.plugins

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The tallest the bottom panel may be dragged to. */
fun getHandleSize(): Dp = 640.dp
