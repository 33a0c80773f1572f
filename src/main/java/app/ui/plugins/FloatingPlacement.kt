package app.ui.plugins

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

/** Where the floating run panel or chip sits inside its parent box. */
object FloatingPlacement {
    /**
     * Above the [launcher] (below it when there is no room above), its right edge on the
     * launcher's, [marginPx] away from it; without a launcher, in the bottom-right corner. The
     * result always keeps [safePx] from the parent's edges where the parent is large enough.
     */
    fun place(parent: IntSize, content: IntSize, launcher: IntRect?, marginPx: Int, safePx: Int): IntOffset {
        val maxX = (parent.width - content.width - safePx).coerceAtLeast(safePx)
        val maxY = (parent.height - content.height - safePx).coerceAtLeast(safePx)
        if (launcher == null) return IntOffset(maxX, maxY)
        val above = launcher.top - marginPx - content.height
        val y = if (above >= safePx) above else launcher.bottom + marginPx
        val x = launcher.right - content.width
        return IntOffset(x.coerceIn(safePx, maxX), y.coerceIn(safePx, maxY))
    }
}
