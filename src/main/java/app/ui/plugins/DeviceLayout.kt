/*
 * Builds the Home screen as one scrolling column, in a fixed order. The order is: the device count
 * with its actions, the model's status lines, the scan note, the caller's run panel, the run
 * cards, recent items, the preset sections, and the full scenario and chain list. The screen owns
 * one piece of state, the set of devices chosen for preset runs. Everything else comes from its
 * parameters and is read again on each recomposition. Clicks go straight to the handler objects it
 * is given or to the per-card result from panelModel.
 */
package app.ui.plugins

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/**
 * The Home screen: the devices, a Reconnect and the regression run ([onRegression], with a device
 * picked), the scan's note, the run panel ([body]), the run and failure cards with their retries,
 * the recent scenarios and chains, the presets (run on the chosen online devices, edit, copy, new)
 * with what each runs, the run presets ([runPresets], a click edits one), and every scenario and
 * chain (a click opens it).
 */
@Composable
fun DeviceLayout(
    model: DeviceScreenModel,
    onReconnect: () -> Unit,
    buttons: ActionHandlers,
    presetPanel: PresetPanelState,
    presetActions: PresetActions,
    presetList: List<LinkItem>,
    deviceActions: SavedPresetActions,
    scan: ScanStatus,
    scanDismiss: () -> Unit,
    body: @Composable () -> Unit,
    panelModel: (FailureCard) -> ActionResult,
    runPresets: List<PresetRecord> = emptyList(),
    onRegression: () -> Unit = {},
) {
    // The chosen set starts as just the selected device, or empty when none is selected.
    // selectedSerial is the remember key, so any change to it resets the set and drops the toggles
    // made below.
    var chosen by remember(presetPanel.selectedSerial) { mutableStateOf(setOfNotNull(presetPanel.selectedSerial)) }
    Column(
        Modifier.uiId("home").fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${model.online} of ${model.total} devices online", Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            GhostActionButton("Reconnect", onClick = onReconnect)
            // The button is disabled while no device is selected, and it passes no device to
            // onRegression.
            PrimaryActionButton("Run regression", Modifier.padding(start = 8.dp), enabled = presetPanel.selectedSerial != null, onClick = onRegression)
        }
        model.lines.forEach { Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.sp) }
        // The note shows only in the DONE state, and Dismiss goes to scanDismiss.
        if (scan == ScanStatus.DONE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Project scanned: up to date.", Modifier.weight(1f), color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                GhostActionButton("Dismiss", onClick = scanDismiss)
            }
        }
        // The caller's content is placed here, between the scan note and the run cards.
        body()
        // panelModel is called for each card on every recomposition, and its result supplies the
        // optional step retry.
        model.reports.forEach { RunCard(it, panelModel(it)) }
        // The Recent heading shows only when there are recent items.
        if (buttons.items.isNotEmpty()) {
            Heading("Recent")
            buttons.items.forEach { ItemRow(it, buttons) }
        }
        Heading("Presets")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryActionButton("New preset", onClick = presetActions.onNewPreset)
            GhostActionButton("New run preset", onClick = deviceActions.onNew)
        }
        // Each run preset is summed up in one line. For example, device null, stopOnFailure true
        // and a timeout of 30 give "picked device · stops at the first failure · 30s each". When
        // stopOnFailure is false, takeIf yields null and listOfNotNull drops it.
        runPresets.forEach { preset ->
            val how = listOfNotNull(preset.device ?: "picked device", "stops at the first failure".takeIf { preset.stopOnFailure }, "${preset.timeoutSeconds}s each")
            Link("Run preset \u00b7 ${preset.name} \u00b7 ${how.joinToString(" \u00b7 ")}") { deviceActions.onEdit(preset.name) }
        }
        // The device toggles show only when there are presets to run on them.
        if (presetPanel.presets.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Run presets on", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                presetPanel.devices.forEach { device ->
                    val on = device.serial in chosen
                    // Chosen devices get a checkmark in front. A click removes or adds the serial,
                    // so with {A} chosen a click on B gives {A, B}.
                    Link((if (on) "\u2713 " else "") + device.displayName) { chosen = if (on) chosen - device.serial else chosen + device.serial }
                }
            }
        }
        // Maps each scenario or chain reference to its display name, which is used to resolve the
        // references saved in a preset. If a ref appears twice, the last name wins.
        val names = presetPanel.presetRows.associate { it.ref to it.value }
        // A preset's refs come from the first LinkItem with the same name. With no such item, the
        // card lists no scenarios or chains.
        presetPanel.presets.forEach { preset ->
            val refs = presetList.firstOrNull { it.name == preset.name }?.refs.orEmpty()
            InsetCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${preset.name} \u00b7 ${preset.count}", Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 13.sp)
                        // Run hands on the serials chosen at the moment of the click. The list can
                        // be empty, and onApplyPresetTo decides what that means.
                        PrimaryActionButton("Run", Modifier.uiId("home.preset.run.${preset.name}")) {
                            presetActions.onApplyPresetTo(preset.name, chosen.toList())
                        }
                        GhostActionButton("Edit") { presetActions.onSelectPreset(preset.name) }
                        // Copy passes the preset's label, while Run and Edit pass its name.
                        GhostActionButton("Copy") { presetActions.onCopyPreview(preset.label) }
                    }
                    preset.description?.let { Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.sp) }
                    // A preset's scenarios and chains the project no longer has are left out.
                    refs.forEach { ref ->
                        names[ref]?.let { name -> Link(name) { presetActions.onSelectPipeline(ref) } }
                    }
                }
            }
        }
        Heading("Scenarios and chains")
        // Lists every entry of presetRows, and any kind other than Chain is labelled Scenario.
        presetPanel.presetRows.forEach { entry ->
            val kind = if (entry.ref.kind == PresetKind.Chain) "Chain" else "Scenario"
            Link("$kind \u00b7 ${entry.value}") { presetActions.onSelectPipeline(entry.ref) }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The padding comes after clickable, so the 2 dp above and below the text also respond to clicks.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) {
    Text(text, Modifier.clickable(onClick = onClick).padding(vertical = 2.dp), color = ConductorChromeTokens.indigo, fontSize = 12.5.sp)
}

/** A tap runs the item's action and logs it; a hold opens it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ItemRow(item: DeviceItem, buttons: ActionHandlers) {
    // combinedClickable takes the tap as its trailing lambda. A tap logs the item and then runs
    // it, while a long press only calls onHold.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = { buttons.onHold(item) }) {
            buttons.onLogTap(item)
            buttons.onTap(item)
        }.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only CHAIN is labelled Chain, and any other kind reads Scenario.
        Text(if (item.kind == IconSet.CHAIN) "Chain" else "Scenario", color = ConductorChromeTokens.textFaint, fontSize = 11.sp)
        Text(item.title, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.5.sp)
        Text("${item.count}", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
        // The run state shows in lowercase, so FAILED reads "failed", in the colour from
        // stateColor. An item with no status shows nothing here.
        item.status?.let { Text(it.name.lowercase(), color = stateColor(it), fontSize = 12.sp) }
    }
}

/** A run going on or failed: where it is, what failed and why, and its retries. */
@Composable
private fun RunCard(card: FailureCard, result: ActionResult) {
    InsetCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val kind = if (card.type == IconSet.CHAIN) "Chain" else "Scenario"
            // Failed and blocked counts appear only for a FAILED run, as in "Scenario Login · 3 /
            // 8 · failed · 1 failed · 2 blocked".
            val counts = if (card.state == RunState.FAILED) " \u00b7 ${card.failedCount} failed \u00b7 ${card.blockedCount} blocked" else ""
            Text("$kind ${card.title} \u00b7 ${card.currentIndex} / ${card.total} \u00b7 ${card.state.name.lowercase()}$counts", color = stateColor(card.state), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            card.message?.let { Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.sp) }
            card.errorDetail?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each retry button shows only when its action is non-null. The whole-run retry
                // comes from the card, and the step retry comes from panelModel's result.
                card.onRetry?.let { GhostActionButton("Retry", Modifier.uiId("home.card.retry"), onClick = it) }
                // The label uses the card's currentIndex as the step number.
                result.retryStep?.let { GhostActionButton("Retry from step ${card.currentIndex}", Modifier.uiId("home.card.retryStep"), onClick = it) }
            }
        }
    }
}

/**
 * Any state other than FAILED, PASSED and RUNNING falls back to the dim text colour.
 */
@Composable
private fun stateColor(state: RunState) = when (state) {
    RunState.FAILED -> ConductorChromeTokens.fail
    RunState.PASSED -> ConductorChromeTokens.pass
    RunState.RUNNING -> ConductorChromeTokens.info
    else -> ConductorChromeTokens.textDim
}
