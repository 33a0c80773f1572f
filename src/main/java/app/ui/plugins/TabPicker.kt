/*
 * Shows a modal list of type choices. The entry equal to state gets a check mark and the accent
 * background, and clicking any entry calls onPick with that string. Picking does not call
 * onDismiss, so the dialog stays until the caller stops composing it. Cancel and any dismissal of
 * the dialog call onDismiss.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards

/** Picks a type among [choices] for the item named by [label]; [state] is the type it has now. */
@Composable
fun TabPicker(
    state: String?,
    choices: List<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    label: String?,
) {
    // One shape is used for clip, background and border, so the frame and its fill share the same
    // corners.
    val shape = RoundedCornerShape(InsetCards.cornerRadius)
    // A dismiss request from the window, such as a click outside it, goes to onDismiss just as
    // Cancel does.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(360.dp).clip(shape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Type", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            label?.let { Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.5.sp) }
            // With no choices, only this message and Cancel are shown.
            if (choices.isEmpty()) Text("The project has no types yet.", color = ConductorChromeTokens.textMuted, fontSize = 12.5.sp)
            choices.forEach { choice ->
                val current = choice == state
                // An entry is current only when it equals state exactly, so a null state marks
                // none. Duplicate choices would both be marked, and both would call onPick with
                // the same string. clickable comes after clip and before padding, so the click
                // area covers the padded, rounded row.
                Text(
                    if (current) "✓ $choice" else choice,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(if (current) ConductorChromeTokens.accentBg else ConductorChromeTokens.bg1)
                        .clickable { onPick(choice) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = ConductorChromeTokens.text,
                    fontSize = 13.sp,
                )
            }
            // There is no confirm button, because a click on an entry is the pick itself.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                GhostActionButton("Cancel", onClick = onDismiss)
            }
        }
    }
}
