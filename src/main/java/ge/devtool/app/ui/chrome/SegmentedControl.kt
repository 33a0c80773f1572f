/*
 * Draws a segmented picker. One lens tray state joins the groove and its segments: each segment
 * records its window bounds under its option as the key, and the tray reads the selected option's
 * bounds to slide its bubble behind it. Selection is compared with ==.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A row of [options], one [selected]; a click on another calls [onSelect]. [label] names each. */
@Composable
fun <T : Any> SegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String,
) {
    // Each segment writes to this state and the tray reads it, so both must use the same instance.
    val lens = rememberLensTrayState()
    // The padding is applied after segmentTray, so it falls inside the groove and leaves a 3dp rim
    // around the bubble.
    Row(
        modifier.segmentTray(lens, selected).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each option is its own key in the bounds map, so two equal options would share one entry
        // and the bubble could sit behind either.
        options.forEach { option ->
            val isSelected = option == selected
            // selectable calls its onClick even when this segment is already selected, so onSelect
            // can receive the current option again.
            Box(
                Modifier.height(26.dp).traySegment(lens, option, isSelected, Role.Tab) { onSelect(option) }.padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only the colour changes with selection; the weight stays Medium, so the width of
                // a segment does not jump when it is picked.
                Text(
                    label(option),
                    color = if (isSelected) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
