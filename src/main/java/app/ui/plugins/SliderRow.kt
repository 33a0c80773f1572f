package app.ui.plugins

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * A slider over [range] named [label]. With [live] each move calls [onChange]; without, the thumb
 * moves on its own and [onChange] gets the value once the drag ends (for settings that re-lay out
 * the whole window, such as the interface text size).
 */
@Composable
fun SliderRow(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    live: Boolean = true,
) {
    var dragged by remember { mutableStateOf<Float?>(null) }
    Slider(
        value = dragged ?: value,
        onValueChange = { if (live) onChange(it) else dragged = it },
        modifier = modifier.semantics { contentDescription = label },
        valueRange = range,
        onValueChangeFinished = {
            dragged?.let(onChange)
            dragged = null
        },
        colors = SliderDefaults.colors(
            thumbColor = ConductorChromeTokens.primary,
            activeTrackColor = ConductorChromeTokens.primary,
            inactiveTrackColor = ConductorChromeTokens.bg3,
        ),
    )
}
