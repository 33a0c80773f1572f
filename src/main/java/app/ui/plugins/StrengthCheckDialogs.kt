/*
 * Shows three dialogs, each driven by a nullable field of store.checks: starting opens the start
 * dialog for a mode and id, view opens one check's result, and historyOf opens a target's history.
 * Closing a dialog sets its field back to null, or calls resetView for the result. The buttons
 * move between the dialogs: History in the start dialog sets historyOf, and clicking a check in
 * the history calls checks.select. Runs go to store.session.enqueue and checks to session.check.
 * When either call returns false, the user sees the "Another run is going on." warning. Results
 * are read from the text prefixes of check.steps.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton

/**
 * The strength checks' dialogs over [store]'s checks: the Run Mutation start of a unit, scenario or
 * chain (run it, check it on the picked device, or see its history), the check shown with its
 * progress or summary, and the history of runs and checks of one target.
 */
@Composable
fun StrengthCheckDialogs(state: DeviceState, store: AppStore) {
    val checks = store.checks
    checks.starting?.let { (mode, id) ->
        val name = nameOf(state, mode, id)
        // close only clears starting. Every button below calls it first, so the start dialog is
        // gone before the history opens or the run begins.
        val close = { checks.starting = null }
        DialogSurface(onDismissRequest = close, width = 440.dp, spacing = 10.dp) {
            Text("Run Mutation \u00b7 $name", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Dim("Runs $name as written, then once for each step of its flows left out, on ${state.selectedDevice?.displayName ?: "the picked device"}, and tells which of those changes the run caught.")
            if (state.selectedDevice == null) Dim("Pick a device to run on first.")
            // The plan note only informs: it blocks Start check below but not Run.
            if (!PluginPolicy.allowsPlan()) Dim("Strength checks come with a plan: start the trial or add a license in Settings.")
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                GhostActionButton("Close", onClick = close)
                GhostActionButton("History") { close(); checks.historyOf = mode to id }
                // A unit gets no Run button. A chain is queued as kind "chain"; any other mode,
                // which here is a scenario, is queued as "scenario".
                if (mode != ScenarioEditor.Mode.UNIT) {
                    GhostActionButton("Run", enabled = state.selectedDevice != null) {
                        close()
                        val kind = if (mode == ScenarioEditor.Mode.CHAIN) "chain" else "scenario"
                        // The request is queued on the picked device only; listOfNotNull gives an
                        // empty device list if none is picked.
                        if (!store.session.enqueue(PendingReport(listOf(kind to id), listOfNotNull(state.selectedDevice)))) AppNotifications.warn("Another run is going on.")
                    }
                }
                // Start check needs both a device and a plan. The device is read again inside the
                // click, so if it has become null nothing starts and no warning is shown.
                PrimaryActionButton("Start check", enabled = state.selectedDevice != null && PluginPolicy.allowsPlan()) {
                    close()
                    state.selectedDevice?.let { if (!store.session.check(mode, id, it, checks)) AppNotifications.warn("Another run is going on.") }
                }
            }
        }
    }
    // The result dialog counts as running while its check equals checks.progress.value. It then
    // shows the current target, or an ellipsis before one is known, instead of the summary.
    checks.view?.let { check ->
        DialogSurface(onDismissRequest = checks::resetView, width = 480.dp, spacing = 6.dp) {
            Text("Strength check \u00b7 ${nameOf(state, check.mode, check.name)}", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Dim(if (check == checks.progress.value) "Running: ${check.target ?: "\u2026"}" else summary(check))
            // Each measured mutation gets its own line, shown in the fail colour when it starts
            // with "Missed".
            measured(check).forEach { Text(it, color = if (it.startsWith("Missed")) ConductorChromeTokens.fail else ConductorChromeTokens.text, fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                GhostActionButton("Close", onClick = checks::resetView)
            }
        }
    }
    // The history dialog follows checks.historyOf. Runs are matched by title against the resolved
    // display name, so any run whose title equals that name is listed.
    checks.historyOf?.let { (mode, id) ->
        val name = nameOf(state, mode, id)
        val runs = store.session.history.collectAsState().value.filter { it.title == name }
        // Checks are matched by mode and by name, where name is compared with the id, not the
        // display name.
        val done = checks.checks.filter { it.mode == mode && it.name == id }
        val close = { checks.historyOf = null }
        DialogSurface(onDismissRequest = close, width = 460.dp, spacing = 6.dp) {
            Text("History \u00b7 $name", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Dim("Runs")
            if (runs.isEmpty()) Dim("No runs yet.")
            // asReversed lists the newest entries first. A run that ResultSummarizer can't
            // summarize shows as a blank line.
            runs.asReversed().forEach { Text(ResultSummarizer.summarize(listOf(it)).orEmpty(), color = ConductorChromeTokens.text, fontSize = 12.sp) }
            Dim("Strength checks")
            if (done.isEmpty()) Dim("No strength checks yet.")
            // Clicking a past check closes the history and hands the check to checks.select.
            done.asReversed().forEach { check ->
                Text(summary(check), Modifier.clickable { close(); checks.select(check) }, color = ConductorChromeTokens.indigo, fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                GhostActionButton("Close", onClick = close)
            }
        }
    }
}

/** "3 of 4 mutations caught", or what ended the check before it measured anything. */
private fun summary(check: ScenarioEditor.Check): String {
    val measured = measured(check)
    // With no measured lines, the last step's text explains the stop, and no steps at all gives
    // "Nothing measured.". Steps of "Caught: a", "Missed: b", "Caught: c" and "Caught: d" give "3
    // of 4 mutations caught".
    if (measured.isEmpty()) return check.steps.lastOrNull() ?: "Nothing measured."
    return "${measured.count { it.startsWith("Caught") }} of ${measured.size} mutations caught"
}

/** The mutations measured, each "Caught: …" or "Missed: …". */
private fun measured(check: ScenarioEditor.Check) = check.steps.filter { it.startsWith("Caught") || it.startsWith("Missed") }

/**
 * A unit is looked up as a flow. If the lookup finds nothing, such as for a deleted target, the
 * raw id is shown instead.
 */
private fun nameOf(state: DeviceState, mode: ScenarioEditor.Mode, id: String): String = when (mode) {
    ScenarioEditor.Mode.UNIT -> state.findFlow(id)?.name
    ScenarioEditor.Mode.SCENARIO -> state.findScenario(id)?.name
    ScenarioEditor.Mode.CHAIN -> state.findChain(id)?.name
} ?: id

/**
 * Dimmed secondary text, used for every explanatory line in these dialogs.
 */
@Composable
private fun Dim(text: String) {
    Text(text, color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
}
