/*
 * Collects a preset name in a small dialog and hands it on only when it is valid: the trimmed text
 * must be non-blank and absent from existingNames, which is checked on every keystroke. Cancel and
 * dismissing from outside both go to onDismiss.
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

/** Asks a new preset's name; [onSaved] gets it once it is not blank and not one of [existingNames]. */
@Composable
fun NewPresetDialog(existingNames: List<String>, onSaved: (String) -> Unit, onDismiss: () -> Unit) {
    DialogSurface(onDismissRequest = onDismiss, width = 360.dp, spacing = 10.dp) {
        // The name is remembered inside the dialog's content, so it starts empty each time the
        // dialog is shown anew.
        var name by remember { mutableStateOf("") }
        // Matching is exact after trimming, so "  Daily " clashes with "Daily" but "daily" does
        // not; the entries of existingNames are not trimmed.
        val taken = name.trim() in existingNames
        Text("New preset", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextInput(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Preset name")
        if (taken) Text("Another preset has this name.", color = ConductorChromeTokens.fail, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            GhostActionButton("Cancel", onClick = onDismiss)
            // Create stays disabled for blank or taken names, and the saved name is trimmed, so it
            // is the same string the clash check tested.
            PrimaryActionButton("Create", enabled = name.isNotBlank() && !taken) { onSaved(name.trim()) }
        }
    }
}
