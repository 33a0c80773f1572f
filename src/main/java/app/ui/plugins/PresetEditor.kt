/*
 * Shows a dialog for creating or editing a preset: a name, an optional description and a set of
 * scenario and chain refs ticked from state.rows. The dialog keeps its own copies of these fields
 * in remembered Compose state, seeded from state.original, so typing and ticking change nothing
 * outside until Save. Save builds a LinkItem and hands it with the original name to
 * matchesPresetName; true closes the dialog, false keeps it open with an error. Delete, offered
 * only for an existing preset, passes the original name to onDeletePreset, and clicking a row's
 * name passes that row's ref to onSelectPipeline.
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
 * The preset editor: its name and description, and the scenarios and chains it runs, ticked in
 * [state]'s rows (a row's name opens it through [onSelectPipeline]). Save goes through
 * [matchesPresetName], which refuses a taken name; Delete removes the preset.
 */
@Composable
fun PresetEditor(
    state: PresetHeader,
    actions: PresetDetails,
    matchesPresetName: (LinkItem, String?) -> Boolean,
    onDeletePreset: (String) -> Unit,
    onSelectPipeline: (PresetRef) -> Unit,
    onClose: () -> Unit,
) {
    DialogSurface(onDismissRequest = onClose, width = 460.dp, spacing = 8.dp) {
        // Seeded once: remember has no key, so a later change to state while the dialog is open
        // does not reset these fields.
        var name by remember { mutableStateOf(state.original?.name ?: state.name) }
        var description by remember { mutableStateOf(state.original?.description.orEmpty()) }
        var picked by remember { mutableStateOf(state.original?.refs.orEmpty().toSet()) }
        var error by remember { mutableStateOf<String?>(null) }
        Text(if (state.original == null) "New preset" else "Edit preset", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextInput(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Preset name")
        TextInput(description, { description = it }, Modifier.fillMaxWidth(), placeholder = "What it is for")
        state.rows.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicking toggles the row's ref in picked; the box is labelled Chain or Scenario
                // by the ref's kind, while the row's own name is the clickable text beside it.
                CheckboxRow(row.ref in picked, if (row.ref.kind == PresetKind.Chain) "Chain" else "Scenario", { picked = if (row.ref in picked) picked - row.ref else picked + row.ref })
                Text(row.name, Modifier.weight(1f).clickable { onSelectPipeline(row.ref) }, color = ConductorChromeTokens.text, fontSize = 12.5.sp)
                Text(listOfNotNull(row.module).plus(row.tags).joinToString(" \u00b7 "), color = ConductorChromeTokens.textDim, fontSize = 11.sp)
            }
        }
        // Only picked Pipeline refs are named here, so ticking only chains still shows "Runs: no
        // scenario".
        val scenarioNames = actions.scenarios.filter { s -> PresetRef(PresetKind.Pipeline, s.id) in picked }.map { it.name }
        Text("Runs: " + scenarioNames.ifEmpty { listOf("no scenario") }.joinToString(", "), color = ConductorChromeTokens.textDim, fontSize = 11.5.sp)
        error?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Deletes by the name the preset had when the dialog opened, whatever the name field
            // now holds.
            state.original?.let { original -> GhostActionButton("Delete") { onDeletePreset(original.name); onClose() } }
            GhostActionButton("Cancel", onClick = onClose)
            PrimaryActionButton("Save") {
                // Refs follow row order, not click order: rows A, B, C with C then A ticked give
                // [A, C]. A blank description is stored as null, and the name goes as typed.
                val preset = LinkItem(name, description.ifBlank { null }, state.rows.map { it.ref }.filter { it in picked })
                // The original name is null for a new preset; on false the typed fields stay so
                // the user can change the name and retry.
                if (matchesPresetName(preset, state.original?.name)) onClose() else error = "Another preset has this name."
            }
        }
    }
}
