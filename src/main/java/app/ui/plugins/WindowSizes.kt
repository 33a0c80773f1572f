/*
 * Works out the size and placement the app window opens with, and turns the current placement and
 * size back into a WindowState to save. Sizes come from a saved state or fixed pixel values,
 * clamped on each axis to the screen's maximum window bounds. In a headless environment the bounds
 * are null and no clamping happens. A state saved from any non-Floating placement has floating
 * set, which placementFor reads back as Maximized.
 */
package app.ui.plugins

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import kotlin.math.roundToInt

internal object WindowSizes {
    private const val PREFERRED_DEFAULT_WIDTH_PX = 960
    private const val PREFERRED_DEFAULT_HEIGHT_PX = 640
    private const val PREFERRED_ACTIVE_WIDTH_PX = 1_400
    private const val PREFERRED_ACTIVE_HEIGHT_PX = 950

    fun defaultWindowSize(maxWindowBounds: Dimension? = this.maxWindowBounds()): DpSize =
        clampedDpSize(PREFERRED_DEFAULT_WIDTH_PX, PREFERRED_DEFAULT_HEIGHT_PX, maxWindowBounds)

    /**
     * Applies the same clamping as defaultWindowSize but returns an AWT Dimension; for example,
     * bounds of 800x600 give 800x600.
     */
    fun clampedWindowSize(maxWindowBounds: Dimension? = this.maxWindowBounds()): Dimension =
        Dimension(
            PREFERRED_DEFAULT_WIDTH_PX.coerceAtMost(maxWindowBounds?.width ?: PREFERRED_DEFAULT_WIDTH_PX),
            PREFERRED_DEFAULT_HEIGHT_PX.coerceAtMost(maxWindowBounds?.height ?: PREFERRED_DEFAULT_HEIGHT_PX)
        )

    internal fun windowSizeFor(
        state: WindowState?,
        maxWindowBounds: Dimension? = this.maxWindowBounds()
    ): DpSize =
        if (state != null && state.width > 0 && state.height > 0) {
            clampedDpSize(state.width, state.height, maxWindowBounds)
        } else {
            clampedDpSize(PREFERRED_ACTIVE_WIDTH_PX, PREFERRED_ACTIVE_HEIGHT_PX, maxWindowBounds)
        }

    // No saved state, or a saved state with the flag set, opens maximized.
    internal fun placementFor(state: WindowState?): WindowPlacement =
        if (state == null || state.floating) WindowPlacement.Maximized else WindowPlacement.Floating

    internal fun stateFromPlacement(
        placement: WindowPlacement,
        size: DpSize,
        previous: WindowState?
    ): WindowState =
        when (placement) {
            // Sizes are rounded to whole units; for example, 1023.6 dp is stored as 1024.
            WindowPlacement.Floating -> WindowState(
                floating = false,
                width = size.width.value.roundToInt(),
                height = size.height.value.roundToInt()
            )

            else -> (previous ?: WindowState()).copy(floating = true)
        }

    private fun clampedDpSize(
        preferredWidth: Int,
        preferredHeight: Int,
        maxWindowBounds: Dimension?
    ): DpSize {
        // Pixel counts are used directly as dp; for example, 1400x950 with bounds of 1280x800
        // gives 1280x800 dp.
        val clampedWidth = preferredWidth.coerceAtMost(maxWindowBounds?.width ?: preferredWidth)
        val clampedHeight = preferredHeight.coerceAtMost(maxWindowBounds?.height ?: preferredHeight)
        return DpSize(clampedWidth.dp, clampedHeight.dp)
    }

    private fun maxWindowBounds(): Dimension? =
        if (GraphicsEnvironment.isHeadless()) {
            null
        } else {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.size
        }
}
