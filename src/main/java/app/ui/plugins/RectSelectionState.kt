/*
 * Drives gestures for two tab areas, start and end, whose bounds arrive through setRect. Each side
 * gets its own GestureHandlers: a drag start records the opposite side if the pointer is over it,
 * plus a ghost label at the pointer, and a tap over the opposite area calls onMoveTab with that
 * side.
 */
package app.ui.plugins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

@Stable
class RectSelectionState(
    private val onMoveTab: (String, Boolean) -> Unit,
    private val isEnabled: () -> Boolean,
    private val onReorderTab: (String, Int, Boolean) -> Unit,
    private val labelOf: (String) -> String,
) {

    /**
     * Index 0 holds the start rect and 1 the end rect; both stay Rect.Zero until setRect runs.
     */
    private val rects = arrayOf(Rect.Zero, Rect.Zero)

    var hoveredEnd by mutableStateOf<Boolean?>(null)
        private set

    var dragTarget by mutableStateOf<TabGhost?>(null)
        private set

    val startGestures = gestures(isEnd = false)
    val endGestures = gestures(isEnd = true)

    fun reset() {
        hoveredEnd = null
        dragTarget = null
    }

    fun setRect(isEnd: Boolean, rect: Rect) {
        rects[if (isEnd) 1 else 0] = rect
    }

    // Tests the offset against the opposite side's rect.
    private fun hitTest(offset: Offset, isEnd: Boolean): Boolean? {
        val targetIsEnd = !isEnd
        // A start-side offset inside the end rect yields true, an end-side one inside the start
        // rect yields false; disabled or outside yields null.
        return if (isEnabled() && rects[if (targetIsEnd) 1 else 0].contains(offset))
            targetIsEnd
        else null
    }

    /**
     * A null drag-start offset clears both hoveredEnd and dragTarget.
     */
    private fun gestures(isEnd: Boolean) = GestureHandlers(
        onDragStart = { tabId, offset ->
            hoveredEnd = offset?.let { hitTest(it, isEnd) }
            dragTarget = offset?.let { TabGhost(labelOf(tabId), it) }
        },
        onTap = { tabId, offset ->
            hitTest(offset, isEnd)?.let { onMoveTab(tabId, it) }
        },
        onDrop = { tabId, index -> onReorderTab(tabId, index, isEnd) }
    )
}
