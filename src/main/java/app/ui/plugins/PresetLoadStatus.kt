/*
 * Shows a small dialog standing in for the run preset form before it is ready: a dim loading line
 * while message is null, or the failure message in the fail colour. Both Close and dismissing call
 * onClose.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.CheckboxRow
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput

/** The run preset form while it loads ([message] null), or why it couldn't, with Close. */
@Composable
fun PresetLoadStatus(message: String?, onClose: () -> Unit) {
    DialogSurface(onDismissRequest = onClose, width = 360.dp, spacing = 10.dp) {
        // The null check picks both the text and its colour, so any non-null message, whatever its
        // content, is shown as a failure.
        Text(message ?: "Loading the preset\u2026", color = if (message != null) ConductorChromeTokens.fail else ConductorChromeTokens.textDim, fontSize = 12.5.sp)
        GhostActionButton("Close", onClick = onClose)
    }
}
