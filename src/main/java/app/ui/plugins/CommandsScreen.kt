/*
 * Lists command templates for the picked device's platform under a header that holds a New
 * template button, drawing into the caller's column. Each recomposition filters the list again
 * from platform and packages, and the screen keeps no state of its own. Each row passes its
 * template's command string to one of two callbacks, never the template itself. A click on the
 * row's text goes to onCommandSelect, and the Run button goes to onCommandExecute.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone

/**
 * The command templates for [platform] (all of them with no device picked). Picking one hands
 * its command to [onCommandSelect], its Run to [onCommandExecute]; "New template" calls
 * [onCustomAdd].
 */
@Composable
internal fun ColumnScope.CommandsScreen(
    platform: DevicePlatform?,
    packages: List<CommandTemplate>,
    onCommandSelect: (String) -> Unit,
    onCustomAdd: () -> Unit,
    onCommandExecute: (String) -> Unit,
) {
    // A template stays when no device is picked, when it names no platform, or when its platform
    // equals the device's. For example, with an Android device an iOS-only template is dropped,
    // while a template with no platform stays.
    val shown = packages.filter { platform == null || it.platform == null || it.platform == platform }
    Row(
        Modifier.fillMaxWidth().height(50.dp).padding(start = 28.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Templates", color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The weighted spacer takes all the free width, which pushes the button to the right edge.
        Spacer(Modifier.weight(1f))
        GhostActionButton("New template", onClick = onCustomAdd)
    }
    HDivider()
    // weight(1f) gives the list whatever height the column has left after the header and divider.
    // It works only because this function is declared on ColumnScope.
    Box(Modifier.fillMaxWidth().weight(1f)) {
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No templates yet.", color = ConductorChromeTokens.textFaint, fontSize = 11.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Dividers go only between rows because the first row (i = 0) gets none, so n rows
                // get n - 1 dividers.
                itemsIndexed(shown) { i, template ->
                    if (i > 0) HDivider()
                    // Run is the second argument and the row click is the trailing lambda. Both
                    // capture this row's template, so swapping them would swap Run and select.
                    TemplateRow(template, { onCommandExecute(template.command) }) {
                        onCommandSelect(template.command)
                    }
                }
            }
        }
    }
}

@Composable
private fun TemplateRow(template: CommandTemplate, onRun: () -> Unit, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only this column is clickable, so pressing Run never also selects the command.
        // weight(1f) lets the text shrink while the button keeps its width.
        Column(
            Modifier.weight(1f)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 28.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(template.label, color = ConductorChromeTokens.text, fontSize = 12.sp, maxLines = 1)
                // The pill marks templates the user added, which ConfirmDialog creates with custom
                // = true.
                if (template.custom) Pill("custom", PillTone.Detail)
            }
            // The command takes a single line in mono and is cut with an ellipsis, so a long
            // command never makes the row taller.
            Text(
                template.command,
                color = ConductorChromeTokens.textDim,
                fontSize = 11.sp,
                fontFamily = AppFonts.mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        GhostActionButton("Run", onClick = onRun)
    }
}
