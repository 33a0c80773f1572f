/*
 * Shows the projects home as a header row of actions above a lazy list of project cards,
 * forwarding every action to a callback and holding no state of its own. The header's buttons go
 * to onImportFile, onOpenProject and onInfoClick, which backs the New project button. Each card
 * passes its own entry to onProjectClick when clicked, or to onRemoveProject through its Remove
 * button.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.PrimaryActionButton

/** The projects home: the listed projects (click one to open it) and the ways to add one. */
@Composable
fun ProjectsList(
    projects: List<DeviceEntry>,
    onInfoClick: () -> Unit,
    onProjectClick: (DeviceEntry) -> Unit,
    onOpenProject: () -> Unit,
    onImportFile: () -> Unit,
    onRemoveProject: (DeviceEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Projects", Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            GhostActionButton("Import…", onClick = onImportFile)
            GhostActionButton("Open folder…", onClick = onOpenProject)
            PrimaryActionButton("New project…", onClick = onInfoClick)
        }
        // The empty note sits above the list, and the LazyColumn below still composes, just with
        // no items.
        if (projects.isEmpty()) {
            Text(
                "No projects yet. Make a new one, open a folder that holds one, or import a project archive.",
                color = ConductorChromeTokens.textMuted,
                fontSize = 13.sp,
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying rows by id keeps each row tied to its entry when the list reorders or
            // shrinks. Ids must be unique, because LazyColumn throws on duplicate keys.
            items(projects, key = { it.id }) { entry ->
                InsetCard(Modifier.fillMaxWidth()) {
                    // Clipping before clickable keeps the press indication inside the rounded
                    // corners. Padding after clickable makes the padded margin clickable as well.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onProjectClick(entry) }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column the leftover width, so the Remove
                        // button keeps its natural size at the end.
                        Column(Modifier.weight(1f)) {
                            Text(entry.label, color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // Only entries with a path get this line. It is kept to one line with
                            // an ellipsis so a long path can't push the button out of the row.
                            entry.path?.let {
                                Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // Remove is a clickable nested inside the clickable row and takes the
                        // click itself, so removing doesn't also open the project.
                        GhostActionButton("Remove") { onRemoveProject(entry) }
                    }
                }
            }
        }
    }
}
