/*
 * Lays out a device shell: a command field and Execute button sit above two equal-width panes,
 * with templates on the left and logs on the right. The typed command lives in local Compose
 * state. Picking a template overwrites that state with its placeholders filled in. Running a
 * template sends the filled text straight to actions.onExecuteCommand and leaves the field as it
 * is. Saving a new template is gated by a local dialog flag.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.VDivider

/**
 * Fixed height shared by both panes, so the template list and log panel scroll within it rather
 * than growing the screen.
 */
private val rowHeight = 380.dp

/**
 * Shell screen: a command input row above a split; the left pane has the command templates,
 * the right pane has the log panel.
 * Templates come from PackageRepository.
 */
@Composable
fun ShellScreen(model: DevicesSectionModel, actions: DevicesSectionActions) {
    // Survives recomposition only, so the typed text is lost when ShellScreen leaves the
    // composition.
    var command         by remember { mutableStateOf("") }
    var confirmVisible  by remember { mutableStateOf(false) }
    // Recomposes the screen whenever the repository emits a new template list.
    val templates by PackageRepository.packages().collectAsState()
    // A template's placeholders filled for the picked device and the active app, whether picked or run.
    val filled = { template: String -> fillTemplate(template, model.activeAndroidPackage, model.activeIosBundleId, model.selectedDevice?.serial ?: "") }

    // Blank or whitespace-only input is ignored, the same check that disables the Execute button.
    // For example, "  ls  " runs as "ls".
    val submit = {
        if (command.isNotBlank()) {
            actions.onExecuteCommand(command.trim())
            // Clearing only after dispatch lets the field reset for the next command without
            // racing the trimmed value already passed.
            command = ""
        }
    }

    // Input row — spans full width above the split
    Column(Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, bottom = 12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CommandInput(
                value = command,
                onValueChange = { command = it },
            )
            PrimaryActionButton(
                label = "Execute",
                enabled = command.isNotBlank(),
                icon = ConductorIcons.play,
                onClick = submit,
            )
        }
        Text(
            text = model.selectedDevice?.let { "Runs on ${it.displayName}" } ?: "No device selected",
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.sp,
            maxLines = 1,
            modifier = Modifier.padding(start = 14.dp, top = 6.dp),
        )
    }

    HDivider()

    // Split panes of fixed height, each pane filling it
    Row(modifier = Modifier.fillMaxWidth().height(rowHeight)) {
        // Left: template browser
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // An empty serial is substituted when no device is selected, so serial placeholders
            // are still filled rather than failing.
            CommandsScreen(
                platform = model.selectedDevice?.platform,
                packages = templates,
                onCommandSelect = { cmd -> command = filled(cmd) },
                onCustomAdd = { confirmVisible = true },
                onCommandExecute = { cmd -> PackageRepository.saveCommand(cmd); actions.onExecuteCommand(filled(cmd)) },
            )
        }

        VDivider()

        // Right: log panel
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            LogPanel(
                list = model.logEntries,
                onClear = actions.onClearLogs,
            )
        }
    }

    // Template save-confirm dialog
    if (confirmVisible) {
        // Both confirm and dismiss reset the flag, so the dialog closes either way. Only confirm
        // saves.
        ConfirmDialog(
            onConfirm = { t -> PackageRepository.savePackage(t); confirmVisible = false },
            onDismiss = { confirmVisible = false },
        )
    }
}

/** Single-line shell command field that takes the remaining row width. */
@Composable
private fun RowScope.CommandInput(value: String, onValueChange: (String) -> Unit) {
    TextInput(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.weight(1f),
        placeholder = "adb shell pm list packages | grep example",
        mono = true,
        prefix = "$",
    )
}
