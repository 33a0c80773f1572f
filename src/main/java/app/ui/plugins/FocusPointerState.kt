package app.ui.plugins

import androidx.compose.runtime.mutableStateOf

/**
 * After [onFocus], hover is suppressed until the pointer moves and focus chrome until focus is lost.
 */
class FocusPointerState {
    /**
     * These are Compose state, so composables that read canFocus or canMove recompose when the
     * flags change.
     */
    private val focused = mutableStateOf(false)
    private val pointerMovedFlag = mutableStateOf(false)

    private var isFocused: Boolean
        get() = focused.value
        set(value) {
            focused.value = value
        }

    private var isPointerMoved: Boolean
        get() = pointerMovedFlag.value
        set(value) {
            pointerMovedFlag.value = value
        }

    /** [isHovered], unless suppressed by [onFocus] and the pointer has not moved since. */
    fun canFocus(isHovered: Boolean): Boolean = isHovered && !isFocused

    /** [isHovered], unless suppressed by [onFocus] and focus has not been lost since. */
    fun canMove(isHovered: Boolean): Boolean = isHovered && !isPointerMoved

    /**
     * Sets both flags. canFocus stays false until pointerMoved, and canMove stays false until
     * onPointerLeave.
     */
    fun onFocus() {
        isFocused = true
        isPointerMoved = true
    }

    /**
     * Clears only the flag canFocus checks. The other flag waits for onPointerLeave.
     */
    fun pointerMoved() {
        isFocused = false
    }

    fun onPointerLeave() {
        isPointerMoved = false
    }
}
