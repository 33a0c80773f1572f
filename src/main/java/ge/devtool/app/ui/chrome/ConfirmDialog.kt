/*
 * Modal confirmation dialogs built from the chrome's buttons and tokens. ConfirmDialog lays out a
 * title, a message and a right-aligned button row inside a Dialog. It calls back only through
 * onConfirm and onDismiss, so the caller must close the dialog after either answer. YesNoDialog
 * only relabels it.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * A modal question: [title], [message], a cancel button and a confirm button named
 * [confirmLabel], red when [isDangerConfirm]. Esc or a click outside calls [onDismiss].
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String = "OK",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    isDangerConfirm: Boolean = true,
    dismissLabel: String = "Cancel",
) {
    Dialog(onDismissRequest = onDismiss) {
        // One shape, with the InsetCards radius, feeds both clip and border, so the outline
        // matches the rounded card.
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        Column(
            modifier
                .width(400.dp)
                .clip(shape)
                .background(if (ConductorChromeTokens.isGlass) GlassFills.frost else ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(message, color = ConductorChromeTokens.textDim, fontSize = 12.5.sp, lineHeight = 18.sp)
            // spacedBy with Alignment.End packs the buttons to the right with 8dp between them.
            // The dismiss button comes first, so confirm sits rightmost.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                GhostActionButton(dismissLabel, onClick = onDismiss)
                if (isDangerConfirm) {
                    // The danger button is built inline here rather than through
                    // PrimaryActionButton. It has the same height, corners and label size, but it
                    // is filled with the fail colour and is always enabled.
                    Text(
                        confirmLabel,
                        Modifier
                            .height(actionButtonHeight)
                            .clip(RoundedCornerShape(8.dp))
                            .background(ConductorChromeTokens.fail)
                            .clickable(role = Role.Button, onClick = onConfirm)
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = Color.White,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                } else {
                    PrimaryActionButton(confirmLabel, onClick = onConfirm)
                }
            }
        }
    }
}

/** A [ConfirmDialog] answered Yes or No. */
@Composable
fun YesNoDialog(
    title: String,
    message: String,
    onYes: () -> Unit,
    onNo: () -> Unit,
    isDangerConfirm: Boolean = true,
) {
    // The positional arguments set confirmLabel to "Yes", onConfirm to onYes and onDismiss to
    // onNo, so Esc or a click outside also counts as No.
    ConfirmDialog(title, message, "Yes", onYes, onNo, isDangerConfirm = isDangerConfirm, dismissLabel = "No")
}
