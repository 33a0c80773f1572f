package ge.devtool.app.ui.chrome

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag

/** Tags the element with [id] so tests and tools can find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** Takes taps on the element so they don't reach what lies under it (such as a dismissing scrim). */
fun Modifier.swallowTaps(): Modifier = pointerInput(Unit) { detectTapGestures { } }

/** Calls [onDismiss] when Esc is pressed while the element or anything in it has focus; takes focus when shown. */
fun Modifier.escapeToDismiss(onDismiss: () -> Unit): Modifier = composed {
    val focus = remember { FocusRequester() }
    LaunchedEffect(focus) { focus.requestFocus() }
    onPreviewKeyEvent { event ->
        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
            onDismiss()
            true
        } else {
            false
        }
    }.focusRequester(focus).focusable()
}
