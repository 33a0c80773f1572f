package app.ui.plugins

import kotlinx.serialization.Serializable

/**
 * The main window's remembered placement. [floating] set means the window was maximized (see
 * [WindowSizes.placementFor]); [width] and [height] are the last floating size in dp, 0 when none.
 */
@Serializable
data class WindowState(
    val floating: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
)
