/*
 * Draws the "New flow" dialog and turns its fields into a CommandRequest. Remembered local state
 * holds the name, the folder id, the module pick and the first step. Each recomposition derives
 * from these the picked folder's own module and whether the name clashes with a unit in that
 * folder. Choices draws the labelled chip rows for the folder and the module. Create trims the
 * inputs and hands them to onSubmit, and Cancel calls onDismiss.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId

/**
 * The "New flow" dialog: the flow's name (starting from [initialName]), the folder it goes in
 * (starting from [initialFolder]), the step it starts with and, when that folder has no module
 * and the project several, the module. Create hands a [CommandRequest] to [onSubmit]; a name
 * already taken in the folder is allowed, the store numbers it.
 */
@Composable
fun CommandPanel(
    state: DeviceState,
    onSubmit: (CommandRequest) -> Unit,
    onDismiss: () -> Unit,
    initialFolder: String?,
    initialName: String?,
) {
    // Remembered without keys, so initialName and initialFolder are read only on first
    // composition, and later changes to them don't reset the fields.
    var name by remember { mutableStateOf(initialName.orEmpty()) }
    // An initialFolder that isn't among state.folders starts as null, which is the project top.
    var folder by remember { mutableStateOf(initialFolder?.takeIf { id -> state.folders.any { it.id == id } }) }
    var module by remember { mutableStateOf<ProjectModule?>(null) }
    var firstStep by remember { mutableStateOf("") }
    // Null when no folder is picked or the picked folder has no module. It decides both whether
    // the module row shows and whether a module pick is sent.
    val folderModule = state.folders.firstOrNull { it.id == folder }?.defaultValue
    // The clash is checked against the trimmed name with ".ds" added, so " login " looks for
    // "login.ds" in the folder. A clash only shows a warning and never disables Create.
    val taken = NameValidator.findNameConflict(state.units, name, folder, "${name.trim()}.ds", "") != null
    val shape = RoundedCornerShape(InsetCards.cornerRadius)
    // Dismissing the dialog from outside its content calls onDismiss, just as Cancel does.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.uiId("newFlow").width(440.dp).clip(shape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("New flow", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            TextInput(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Flow name")
            if (taken) Text("This folder has a flow of this name; the new one gets a number.", color = ConductorChromeTokens.warn, fontSize = 12.sp)
            // The null option reads "Project top". A folder id that isn't found in state.folders
            // selects null, so Project top shows as marked. Picking a folder clears the module,
            // since the module row depends on the folder.
            Choices("Folder", listOf<ProjectFolder?>(null) + state.folders, folder?.let { id -> state.folders.firstOrNull { it.id == id } },
                { it?.id ?: "Project top" }) { folder = it?.id; module = null }
            // With one module or none the row stays hidden and module stays null. The row also
            // stays hidden whenever the picked folder brings its own module.
            if (folderModule == null && state.modules.size > 1) {
                Choices("Module", listOf<ProjectModule?>(null) + state.modules, module, { it?.name ?: "Open module" }) { module = it }
            }
            TextInput(firstStep, { firstStep = it }, Modifier.fillMaxWidth(), placeholder = "First step, e.g. launchApp", mono = true)
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                GhostActionButton("Cancel", onClick = onDismiss)
                // Create is enabled only for a non-blank name, and the name is sent trimmed.
                PrimaryActionButton("Create", enabled = name.isNotBlank()) {
                    // "launchApp " becomes "launchApp\n". A blank first step sends an empty
                    // command.
                    val command = firstStep.trim().let { if (it.isEmpty()) "" else "$it\n" }
                    // The module pick is sent only when the folder has no module of its own.
                    // Otherwise null leaves the choice to the store.
                    onSubmit(CommandRequest(name.trim(), command, folder, module.takeIf { folderModule == null }))
                }
            }
        }
    }
}

/** A labelled row of choices; the [selected] one is marked. */
@Composable
private fun <T> Choices(label: String, options: List<T>, selected: T, text: (T) -> String, onSelect: (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
        // The chips wrap onto further lines when the dialog is too narrow for them on one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                val picked = option == selected
                val chip = RoundedCornerShape(6.dp)
                // Clipping comes before background and border so both follow the rounded shape.
                // Clickable comes before padding so the padded area also takes clicks.
                Text(
                    text(option),
                    color = if (picked) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier.clip(chip)
                        .background(if (picked) ConductorChromeTokens.accentBg else ConductorChromeTokens.bg2)
                        .border(1.dp, if (picked) ConductorChromeTokens.primary else ConductorChromeTokens.border, chip)
                        .clickable { onSelect(option) }.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
    }
}
