/*
 * Shows run results in a confirm dialog with no real choice: OK, Close and dismissing all call
 * onDismiss.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import ge.devtool.app.ui.chrome.ConfirmDialog

/** The run results: [text], about the devices [target] when known. */
@Composable
fun MessageDialog(text: String, onDismiss: () -> Unit, target: String?) {
    // A null target leaves the devices out of the title.
    ConfirmDialog(
        title = if (target != null) "Run results on $target" else "Run results",
        message = text,
        confirmLabel = "OK",
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        isDangerConfirm = false,
        dismissLabel = "Close",
    )
}
