package app.ui.plugins

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Pairs one AppearanceMode with its label and colors.
 */
internal data class ThemeCardSpec(
    val mode: AppearanceMode,
    val label: String,
    val bg: Brush,
    val bar: Color,
    val panel: Color,
    val line: Color,
)
