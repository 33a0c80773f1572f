/*
 * Collects a new project's name and parent folder in a dialog and hands them out through
 * callbacks; it creates nothing itself. The name and folder live in remembered Compose state. The
 * name check runs again on every recomposition and drives both the warning text and the Create
 * button. The folder field starts at the user.home system property. A non-null result from
 * chooseProjectFile can replace the folder field or, through Open existing, go straight to
 * onOpenProject.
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
import java.io.File

/**
 * The new-project dialog: a name (checked with [isNameValid] as it is typed) and the folder the
 * project's own folder goes in; or, instead, an existing project folder to open.
 */
@Composable
fun ProjectsDialogs(
    isNameValid: (String) -> Boolean,
    onCreateProject: (String, File) -> Unit,
    onOpenProject: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name starts empty, and remember keeps it across recompositions while the dialog stays in
    // composition.
    var name by remember { mutableStateOf("") }
    // If the user.home property is missing, orEmpty starts the field blank, which keeps Create
    // disabled until a folder is typed or chosen.
    var parent by remember { mutableStateOf(System.getProperty("user.home").orEmpty()) }
    // The check runs on the untrimmed text, but Create passes the trimmed name, so the checked and
    // the created name can differ by surrounding spaces.
    val nameOk = isNameValid(name)
    DialogSurface(onDismissRequest = onDismiss, width = 460.dp, spacing = 10.dp) {
        Text("New project", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        TextInput(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Project name")
        // The warning is hidden while the field is empty, so a freshly opened dialog shows no
        // error even though an empty name may fail the check.
        if (name.isNotEmpty() && !nameOk) {
            Text(
                "Use up to 64 characters, not starting with a dot, without / \\ : * ? \" < > |.",
                color = ConductorChromeTokens.fail,
                fontSize = 11.5.sp,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextInput(parent, { parent = it }, Modifier.weight(1f), placeholder = "Folder to create it in", mono = true)
            // A null result, meaning nothing was chosen, leaves the folder field as it was.
            GhostActionButton("Choose…") { chooseProjectFile()?.let { parent = it.path } }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // This bypasses the name and folder fields. Only a non-null chosen folder reaches
            // onOpenProject, and nothing here dismisses the dialog.
            GhostActionButton("Open existing…") { chooseProjectFile()?.let(onOpenProject) }
            GhostActionButton("Cancel", onClick = onDismiss)
            // Create needs a name that passes the check and a non-blank folder. The folder text is
            // wrapped in File as typed, without checking that it exists.
            PrimaryActionButton("Create", enabled = nameOk && parent.isNotBlank()) { onCreateProject(name.trim(), File(parent)) }
        }
    }
}
