/*
 * Renders a console tab's label as a compact, single-line, medium-weight caption.
 */
package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun StatusLabel(tab: ConsoleTab) {
    // maxLines = 1 stops a long label from wrapping onto extra lines.
    Text(tab.label, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
}
