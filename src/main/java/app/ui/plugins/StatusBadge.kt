package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * StatusBadge — a small 7dp circular pip filled with the warn colour,
 * pinned to the top-end corner of the enclosing box.
 * A [BoxScope] extension so it can align itself inside the host box;
 * [color] tints its 1dp ring.
 */
@Composable
fun BoxScope.StatusBadge(color: Color, modifier: Modifier = Modifier) {
    // Offsetting 3dp right and 3dp up pushes the 7dp pip partly past the host's top-end corner.
    // Clip comes before background so the fill is round, and the border reuses CircleShape to
    // match.
    Box(
        modifier = modifier
            .align(Alignment.TopEnd)
            .offset(3.dp, (-3).dp)
            .size(7.dp)
            .clip(CircleShape)
            .background(ConductorChromeTokens.warn)
            .border(1.dp, color, CircleShape),
    )
}
