/*
 * Shows the run preset dialog over a PresetForm that the caller owns, so every edit writes
 * straight into the form's Compose state and stays there even after Cancel. The title and the
 * Delete button depend on whether model.preset exists. The device choices come from
 * model.target.devices, and clicking one makes it the single chosen serial. Save turns the form
 * into a PresetRecord and asks validateName; a null reply closes the dialog, any other reply is
 * shown as the error.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.CheckboxRow
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput

/**
 * The run preset form: name, the device it runs on (one of [model]'s devices), stop at the first
 * failure, time limit in seconds. Save asks [validateName], which saves it or says why not; Delete removes it.
 */
@Composable
fun PresetFormView(
    model: RunResult,
    form: PresetForm,
    validateName: (PresetRecord, String?) -> String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    DialogSurface(onDismissRequest = onClose, width = 400.dp, spacing = 8.dp) {
        val original = model.preset?.name
        var error by remember { mutableStateOf<String?>(null) }
        Text(if (original == null) "New run preset" else "Edit run preset", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextInput(form.name, { form.name = it }, Modifier.fillMaxWidth(), placeholder = "Preset name")
        model.target.devices.forEach { device ->
            CheckboxRow(form.device == device.serial, device.displayName, { form.device = device.serial })
        }
        CheckboxRow(form.stopOnFailure, "Stop at the first failure", { form.stopOnFailure = !form.stopOnFailure })
        // Non-digits are dropped before parsing: "1a2" gives 12, an empty field gives 0, and a
        // digit string too large for Int also gives 0.
        TextInput(form.timeoutSeconds.toString(), { form.timeoutSeconds = it.filter(Char::isDigit).toIntOrNull() ?: 0 }, Modifier.fillMaxWidth(), prefix = "Time limit (s, 0 for none)")
        error?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            original?.let { GhostActionButton("Delete") { onDelete(it); onClose() } }
            GhostActionButton("Cancel", onClick = onClose)
            // Disabled while the name is blank; validateName receives the record with its name
            // trimmed by toRecord, plus the original name, which is null for a new preset.
            PrimaryActionButton("Save", enabled = form.name.isNotBlank()) {
                error = validateName(form.toRecord(), original)
                if (error == null) onClose()
            }
        }
    }
}
