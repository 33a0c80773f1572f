/*
 * Shows a failed run's card in a confirm dialog. OK and Close both call onDismiss, so the dialog
 * offers no other action.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import ge.devtool.app.ui.chrome.ConfirmDialog

/** A failed run's [card]: what failed and why. */
@Composable
fun FailureDialog(card: FailureCard, onDismiss: () -> Unit) {
    // The message joins whichever of message and errorDetail are present with a blank line; with
    // neither, it is empty.
    ConfirmDialog(
        title = "${card.title} failed",
        message = listOfNotNull(card.message, card.errorDetail).joinToString("\n\n"),
        confirmLabel = "OK",
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        isDangerConfirm = false,
        dismissLabel = "Close",
    )
}
