package app.ui.plugins

import androidx.compose.ui.window.WindowState

/**
 * Holds the main window's state: [attachWindow] hands over the current one on each composition,
 * and [initialize], once the content is up, brings the window out of the minimized state.
 */
object ProjectModifiers {
    @Volatile private var window: WindowState? = null

    fun attachWindow(state: WindowState) {
        window = state
    }

    fun initialize() {
        window?.isMinimized = false
    }
}
