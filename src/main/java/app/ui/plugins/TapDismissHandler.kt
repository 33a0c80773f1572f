/*
 * Pointer handler for the dialog scrim. It detects taps and calls the dismiss callback on every
 * tap, wherever the tap lands.
 */
package app.ui.plugins

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapDismissHandler(
    private val onDismiss: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { dismissOnTap(onDismiss, it) })
    }

    private fun dismissOnTap(onDismiss: () -> Unit, position: Offset) = onDismiss()
}
