/*
 * Turns the gap between two inset cards into a drag handle. It converts each pixel drag step to dp
 * and passes it to the caller, shows a resize cursor that matches the axis, and brackets the drag
 * with start and end callbacks. The caller keeps the sizes and applies each delta.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import java.awt.Cursor

/**
 * The gap between two inset cards, draggable along [orientation] to resize them: each drag step
 * goes to [onDelta] in dp, framed by [onDragStart] and [onDragEnd].
 */
@Composable
fun GapResizeHandle(
    orientation: Orientation,
    onDelta: (Dp) -> Unit,
    modifier: Modifier = Modifier,
    onDragStart: () -> Unit = {},
    onDragEnd: suspend () -> Unit = {},
) {
    // Needed to turn the pixel deltas of draggable into dp; at density 2, a 10px step reaches
    // onDelta as 5dp.
    val density = LocalDensity.current
    // The draggable state is remembered once, so it reads onDelta through this holder and always
    // calls the latest lambda, not the first one it captured.
    val currentOnDelta by rememberUpdatedState(onDelta)
    // A horizontal drag moves a vertical divider, so the strip is one gap wide and fills the
    // height; a vertical drag gives a gap-tall strip that fills the width.
    val horizontal = orientation == Orientation.Horizontal
    val size = if (horizontal) Modifier.width(InsetCards.gap).fillMaxHeight() else Modifier.height(InsetCards.gap).fillMaxWidth()
    // The caller's modifier comes first, so its placement holds and the gap size is added on top.
    // onDragStopped runs in a coroutine, which is why onDragEnd may suspend.
    Box(
        modifier
            .then(size)
            .pointerHoverIcon(PointerIcon(Cursor(if (horizontal) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR)))
            .draggable(
                state = rememberDraggableState { px -> currentOnDelta(with(density) { px.toDp() }) },
                orientation = orientation,
                onDragStarted = { onDragStart() },
                onDragStopped = { onDragEnd() },
            ),
    )
}
