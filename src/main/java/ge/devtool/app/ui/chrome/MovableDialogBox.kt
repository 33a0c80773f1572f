package ge.devtool.app.ui.chrome

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import kotlin.math.roundToInt

/**
 * Fills the window with [modifier] (a scrim, say) and centres a dialog sized by [placement]: its
 * wanted size, cut to the window less the margins but never below the minimum. [content] gets a
 * modifier for its drag handle: dragging it moves the dialog, kept inside the window.
 */
@Composable
fun MovableDialogBox(
    placement: DialogPlacement,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val g = placement.geometry
        val width = (maxWidth - g.margin * 2).coerceAtMost(g.size.width).coerceAtLeast(g.minSize.width)
        val height = (maxHeight - g.margin * 2).coerceAtMost(g.size.height).coerceAtLeast(g.minSize.height)
        val density = LocalDensity.current
        val maxDx = with(density) { ((maxWidth - width) / 2).toPx().coerceAtLeast(0f) }
        val maxDy = with(density) { ((maxHeight - height) / 2).toPx().coerceAtLeast(0f) }
        var offset by remember { mutableStateOf(Offset.Zero) }
        val dragHandle = Modifier.pointerInput(maxDx, maxDy) {
            detectDragGestures { change, drag ->
                change.consume()
                offset = Offset((offset.x + drag.x).coerceIn(-maxDx, maxDx), (offset.y + drag.y).coerceIn(-maxDy, maxDy))
            }
        }
        Box(
            Modifier
                .align(Alignment.Center)
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .size(width, height),
        ) {
            content(dragHandle)
        }
    }
}
