/*
 * Lays out the workspace body and, for the Flows screen, wires the pipelines panel to the tab,
 * device and scenario-store state. ProfileSection places ScreenNavigation above or beside the
 * content, depending on the appearance layout, and then picks the screen from tabs.screen.
 * FlowsContent holds the screen's local state and passes copies of DeviceState whose commands are
 * wrapped for each consumer, so a version restore can revert through the store, count an edit for
 * live runs, or stay plain. Runs go through store.session; step edit requests go to the dictionary
 * sidebar through stepKey, and other edits go through openEdit.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.delay

/**
 * The open workspace's central section, between the top bar and the status bar: the screen
 * [tabs] holds. Flows is the pipelines panel (sidebar, editor or details, run console) in the
 * editor's split, under the open project's dictionary handlers; a plugin tab is its page.
 */
@Composable
fun ColumnScope.ProfileSection(
    device: DeviceState,
    tabs: TabsState,
    editor: SuiteEditorState,
    params: CaseLinkParams,
    state: FlowScreenState,
) {
    // Read on every recomposition; SIDE puts the navigation inside the row on the left, and any
    // other layout puts it above the row.
    val side = AppearanceStore.state().collectAsState().value.layout == DeviceEvent.SIDE
    if (!side) ScreenNavigation(tabs, state.plugins, false)
    Row(Modifier.weight(1f).fillMaxWidth()) {
        if (side) ScreenNavigation(tabs, state.plugins, true)
        Box(Modifier.uiId("workspace.center").weight(1f).fillMaxHeight()) {
            when (val screen = tabs.screen) {
                Screen.Home -> DeviceScreen(device, tabs, editor, params, state.project, state.flows)
                Screen.Flows -> FlowsContent(device, tabs, editor, params, state)
                is Screen.Plugin -> PluginTabScreen(screen.descriptor.id) { state.onDismiss?.invoke() }
            }
        }
    }
}

@Composable
private fun FlowsContent(
    device: DeviceState,
    tabs: TabsState,
    editor: SuiteEditorState,
    params: CaseLinkParams,
    state: FlowScreenState,
) {
    val store = params.scenarioStore
    val profiles by params.profileStore.appProfiles().collectAsState()
    var liveMode by remember { mutableStateOf(false) }
    var stepMode by remember { mutableStateOf(false) }
    var sidebarTab by remember { mutableStateOf(SidebarTab.Pipelines) }
    val selection = tabs.selection
    // Only a FlowRef selection yields a flow id; while a scenario or chain is selected, live runs
    // and line jumps do nothing.
    val flowId = (selection as? PipelineSelection.FlowRef)?.id
    var pickedSlot by remember { mutableStateOf<String?>(null) }
    // history restores through the scenario store with revert = true and goes to Screen; editing,
    // below, restores through the device's own command and counts an edit.
    val history = device.copy(commands = device.commands.copy(restoreVersion = { id, text -> store.editor.restoreVersion(id, text, revert = true) }))
    // Back and Forward step through the second pane's tabs.
    val split = tabs.split
    // This is -1 when the selected tab is not in items, which turns both Back and Forward off;
    // with items [a, b, c] and b selected, at is 1, so Back previews a and Forward previews c.
    val at = split.items.indexOf(split.selected)
    // The keys held with the last pointer event, for the tab strip's clicks.
    var keys by remember { mutableStateOf<PointerKeyboardModifiers?>(null) }
    // Step by step holds each flow step of a run until Next step; leaving the screen lets a held run go on.
    DisposableEffect(stepMode) {
        // Keyed on stepMode, so each toggle first runs onDispose, which sets false, and then sets
        // the new value.
        store.session.stepByStep(stepMode)
        onDispose { store.session.stepByStep(false) }
    }
    val waitingStep by store.session.waitingStep.collectAsState()
    // Live runs the open flow on the picked device when switched on, and again once each edit settles.
    var edits by remember { mutableIntStateOf(0) }
    // Bumping edits changes a key of the effect below, so a restored version restarts live mode's
    // run.
    val editing = device.copy(commands = device.commands.copy(restoreVersion = { id, text -> device.commands.restoreVersion(id, text); edits++ }))
    // A change to liveMode, flowId or edits cancels the running block and starts a new one, so the
    // 600 ms delay acts as a debounce. The device is read once at the start and is not a key, so
    // picking another device alone does not rerun.
    LaunchedEffect(liveMode, flowId, edits) {
        val picked = device.selectedDevice
        if (!liveMode || flowId == null) return@LaunchedEffect
        if (picked == null) return@LaunchedEffect AppNotifications.warn("Pick a device to run on first.")
        delay(600)
        // A false reply from runUnit is retried every 250 ms until it succeeds or a key change
        // cancels the block.
        while (!store.session.runUnit(flowId, picked)) delay(250)
    }
    Screen(state.project?.id, history, state.flowContext.gitSession, flowId?.let { RunInfo.RunStep(it) }, state.flowContext.folderOpener) {
        val fileActions = LocalHandlers.local().current
        // Closing an id that sits in the second pane removes it from the split; any other id is
        // closed as a main tab.
        val paneDevice = device.copy(commands = device.commands.copy(
            onReveal = { id -> fileActions(id)?.let { it.reveal(it.file) } },
            onNewFlow = { openNewFlow(tabs, editor, device) },
            onOpenFlow = { editor.paletteOpen = true },
            onClose = { id -> if (id in tabs.split.items) tabs.split.remove(id) else tabs.removeTab(id) },
        ))
        // Back needs at > 0 and Forward needs a tab after the selected one; the flag before
        // profiles is true while the store is busy or the panel is not expanded.
        val pane = EditorPaneState(paneDevice, at > 0, { split.previewTab(split.items[at - 1]) }, at in 0 until split.items.lastIndex, { split.previewTab(split.items[at + 1]) }, store.isBusy() || !tabs.panelExpanded, profiles)
        Row {
            // The project column shows unless the nav is collapsed, and in ExecutionMode.ALTERNATE
            // it shows even then.
            if (!tabs.navCollapsed || tabs.columnMode == ExecutionMode.ALTERNATE) ProjectColumn(paneDevice, tabs, params, state)
            Box(Modifier.weight(1f)) {
                PaneLayout(createPaneState(tabs), pane, null) {
                    // Reads every pointer event in the Initial pass, before the children handle
                    // it, so keys holds the modifiers of the click the tab strip is handling.
                    Column(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { while (true) keys = awaitPointerEvent(PointerEventPass.Initial).keyboardModifiers } }) {
                        // The main pane's tabs: a click selects (committing a preview), Ctrl-click and
                        // Shift-click take the tab into the second pane's selection, × closes it.
                        TabStrip(tabs.tabs.mapNotNull { id -> device.findFlow(id)?.let { TabItem(id, it.displayName, id == flowId) } }, { id ->
                            val held = keys
                            // Ctrl or Meta takes precedence over Shift, so a Ctrl+Shift-click
                            // moves the tab to the pane instead of previewing it.
                            when {
                                held != null && (held.isCtrlPressed || held.isMetaPressed) -> tabs.moveTabToPane(id, true)
                                held?.isShiftPressed == true -> split.previewTab(id)
                                else -> tabs.openTab(id)
                            }
                        }, tabs::removeTab)
                        // Shown only while the session holds a step; Next step releases it.
                        waitingStep?.let { step ->
                            Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GhostActionButton("Next step", onClick = store.session::nextStep)
                                Text("Step by step \u00b7 next: $step", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            // A step edit request becomes a dictionary key, for example
                            // PipelineStep("p1", 3) gives "scenario::p1/3", which picks that row
                            // and switches the sidebar to Dictionary; Item requests go to
                            // openEdit. A rename goes to renameChainGroup when the id is a known
                            // chain, otherwise to renameScenario.
                            PipelinePanel(
                                editing, selection, device.units.map { it.id },
                                { line -> flowId?.let { id -> line.toIntOrNull()?.let { device.commands.openDetail(id, it) } } },
                                { tabs.selectTarget(PipelineSelection.PipelineRef(it)) },
                                tabs::selectTarget,
                                liveMode, { liveMode = !liveMode }, stepMode, { stepMode = !stepMode },
                                { id, name -> if (device.findChain(id) != null) device.commands.renameChainGroup(id, name) else device.commands.renameScenario(id, name) },
                                tabs.consoleExpanded, { tabs.consoleExpanded = !tabs.consoleExpanded },
                                { target ->
                                    val ref = when (target) {
                                        is RunTarget.Pipeline -> "scenario" to target.id
                                        is RunTarget.Chain -> "chain" to target.id
                                        is RunTarget.Devices -> null
                                    }
                                    // When enqueue returns true, ref becomes null and nothing is
                                    // shown; false shows a warning chosen by whether a device is
                                    // picked. A Devices target gives a null ref, so nothing is
                                    // enqueued or shown.
                                    ref?.takeUnless { store.session.enqueue(PendingReport(listOf(it), listOfNotNull(device.selectedDevice))) }?.let {
                                        AppNotifications.warn(if (device.selectedDevice == null) "Pick a device to run on first." else "Another run is going on.")
                                    }
                                },
                                { request ->
                                    stepKey(request)?.let { pickedSlot = it; sidebarTab = SidebarTab.Dictionary } ?: openEdit(request, device, tabs, editor)
                                },
                                { id, place -> pickedSlot = stepKey(EditRequest.PipelineStep(id, place)) }, { id, place -> pickedSlot = stepKey(EditRequest.ChainStep(id, place)) },
                                tabs.navCollapsed, { tabs.navCollapsed = true },
                                { it in device.listItems }, { it in device.listItems },
                                { togglePin(device, it) }, { togglePin(device, it) },
                                profiles = profiles,
                                flowEditorState = editor,
                                flowEditorContext = state.flowContext,
                                historyModel = RunHistoryModel(device.runHistory),
                                historyRun = device.runHistory.lastOrNull()?.let { RunHistory.Run(it.runId, RunHistory.Report(it.events)) },
                                workspaceId = state.project?.id,
                                sidebarTab = sidebarTab,
                                onSidebarTabChange = { sidebarTab = it },
                                onSidebarExpand = { tabs.navCollapsed = false },
                                pickedSlot = pickedSlot,
                            )
                        }
                    }
                }
            }
            UnitAside(device, tabs, profiles, buildMenuItems(tabs, editor, device, params.onRun, state.onDismiss))
        }
    }
}

/** The dictionary row of a step or link a request asks to edit; null for an item. */
private fun stepKey(request: EditRequest): String? = when (request) {
    is EditRequest.PipelineStep -> "scenario::${request.pipelineId}/${request.step}"
    is EditRequest.ChainStep -> "chain::${request.chainId}/${request.step}"
    is EditRequest.Item -> null
}

/** A flow opens in the editor; a scenario or chain opens its rename dialog. */
private fun openEdit(request: EditRequest, device: DeviceState, tabs: TabsState, editor: SuiteEditorState) {
    // Step requests return here, and the caller only sends Item requests because stepKey handles
    // the others.
    val id = (request as? EditRequest.Item)?.id ?: return
    // A scenario id sets editor.range and a chain id sets editor.previousRange, each to the id and
    // its current name; any other id opens as a tab.
    device.findScenario(id)?.let { editor.range = id to it.name; return }
    device.findChain(id)?.let { editor.previousRange = id to it.name; return }
    tabs.openTab(id)
}

private fun togglePin(device: DeviceState, id: String) {
    if (id in device.listItems) device.commands.unpin(id) else device.commands.pin(id)
}
