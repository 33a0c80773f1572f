/*
 * Wires a composable's pointer moves and focus loss into a FocusPointerState, watching every
 * pointer event without consuming it.
 */
package app.ui.plugins

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** Reports pointer moves and focus loss to [pointerState]. */
fun Modifier.focusPointerTracking(pointerState: FocusPointerState): Modifier =
    onPointerMove(pointerState::pointerMoved)
        .onFocusChanged { focusState ->
            if (!focusState.isFocused) {
                // Losing focus clears the state's pointer-moved flag, which lets canMove report
                // hover again.
                pointerState.onPointerLeave()
            }
        }

private fun Modifier.onPointerMove(onMove: () -> Unit): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees each event before children handle it, and nothing is
                // consumed here.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Move) {
                    onMove()
                }
            }
        }
    }
