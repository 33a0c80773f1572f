/*
 * Draws the run dialog from a RunController: a header, the target device, the presets, a field to
 * save a new preset, and Close and run buttons. A preset click goes to vars.applyPreset. Deletes
 * and saves go through RunPresetActions. The run button reads vars.report() and passes it to
 * onRunClick. Both the Close button and dismissing the dialog call onRunAllClick.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput

/**
 * The run dialog: what runs ([formattedLabel] of "Run") on which device, the run presets (a click
 * applies one, × deletes it, the current choice can be saved under a name), and the run button
 * named [runButtonLabel], which hands the queued run to [onRunClick]. Close calls [onRunAllClick].
 */
@Composable
fun RunPanel(
    vars: RunController,
    presets: List<PresetRecord>,
    actions: RunPresetActions,
    onRunClick: (PendingReport) -> Unit,
    onRunAllClick: () -> Unit,
    formattedLabel: (String) -> String,
    runButtonLabel: String,
) {
    // Dismissing the dialog and the Close button below both call onRunAllClick, so the dialog has
    // no dismiss path of its own.
    DialogSurface(onDismissRequest = onRunAllClick, width = 420.dp, spacing = 10.dp) {
        Text(formattedLabel("Run"), color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The device line prefers the applied preset's device, then the display name of the
        // prepared result's device, then "no device". For example, with no preset applied and a
        // device shown as Pixel it reads "On Pixel".
        Text(
            "On " + (vars.preset?.device ?: vars.result.device?.displayName ?: "no device"),
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
        )
        // The heading and the list are skipped when there are no presets. The save row below is
        // still shown.
        if (presets.isNotEmpty()) {
            Text("Presets", color = ConductorChromeTokens.textDim, fontSize = 11.sp)
            presets.forEach { preset ->
                val applied = vars.preset?.name == preset.name
                // A row is highlighted when its name equals the name of vars.preset; the name is
                // the only field compared.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        preset.name,
                        Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                            .background(if (applied) ConductorChromeTokens.primary else ConductorChromeTokens.bg2)
                            .clickable { vars.applyPreset(preset) }.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (applied) ConductorChromeTokens.bg1 else ConductorChromeTokens.text,
                        fontSize = 12.sp,
                    )
                    // Delete passes only the preset's name, so actions.delete matches presets by
                    // name.
                    Text("\u00d7 Delete", Modifier.clickable { actions.delete(preset.name) }, color = ConductorChromeTokens.textDim, fontSize = 11.sp)
                }
            }
        }
        // The typed name is kept across recompositions of this dialog and is cleared after each
        // save.
        var name by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextInput(name, { name = it }, Modifier.weight(1f), placeholder = "Preset name")
            // Save is enabled only for a non-blank name, and the name is trimmed before saving, so
            // "  smoke " is saved as "smoke".
            GhostActionButton("Save preset", enabled = name.isNotBlank()) {
                // The new record takes only the serial of vars.result.device (null when there is
                // no device). Its other fields are fixed values and are not copied from any
                // applied preset.
                actions.save(PresetRecord(name.trim(), SortOrder.DEFAULT, vars.result.device?.serial, 0, false, true, 60, null))
                name = ""
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            GhostActionButton("Close", onClick = onRunAllClick)
            // report() is read once to decide whether the button is enabled and again on click.
            // The click passes a report only if one exists at that moment.
            PrimaryActionButton(runButtonLabel, enabled = vars.report() != null) { vars.report()?.let(onRunClick) }
        }
    }
}
