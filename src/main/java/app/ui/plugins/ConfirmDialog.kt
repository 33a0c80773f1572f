/*
 * Collects a label and a command in two text fields held as remembered state. It builds a custom
 * CommandTemplate from them only when Save is pressed. Nothing is handed on while typing, and
 * dismissing drops both strings. The placeholders in the command are kept exactly as typed and are
 * not checked here.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput

/**
 * Asks for a new command template: a name and the command (with `{pkg}`, `{bundleId}`,
 * `{serial}`). Save hands it to [onConfirm]; Cancel, Esc or a click outside call [onDismiss].
 */
@Composable
internal fun ConfirmDialog(onConfirm: (CommandTemplate) -> Unit, onDismiss: () -> Unit) {
    // Both fields live only while the dialog is in the composition, so each new opening starts
    // with empty fields.
    var label by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    DialogSurface(onDismissRequest = onDismiss, width = 440.dp, spacing = 10.dp) {
        Text("New template", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextInput(value = label, onValueChange = { label = it }, modifier = Modifier.fillMaxWidth(), placeholder = "Name")
        TextInput(
            value = command,
            onValueChange = { command = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "adb -s {serial} shell pm clear {pkg}",
            mono = true,
            prefix = "$",
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            GhostActionButton("Cancel", onClick = onDismiss)
            // Save stays disabled until both fields have non-space text. The saved values are
            // trimmed, so "  ls  " is stored as "ls". The template gets no platform, so it is
            // offered for every device.
            PrimaryActionButton(
                "Save",
                enabled = label.isNotBlank() && command.isNotBlank(),
                onClick = { onConfirm(CommandTemplate(label.trim(), command.trim(), custom = true)) },
            )
        }
    }
}
