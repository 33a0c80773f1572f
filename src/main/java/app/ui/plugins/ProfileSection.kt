package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.uiId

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
    Box(Modifier.uiId("workspace.center").weight(1f).fillMaxWidth()) {
        when (val screen = tabs.screen) {
            Screen.Home -> DeviceScreen(device, tabs, editor, params, state.settings, state.flows)
            Screen.Flows -> FlowsContent(device, tabs, editor, params, state)
            is Screen.Plugin -> PluginTabScreen(screen.descriptor.id) { state.onDismiss?.invoke() }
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
    val flowId = (selection as? PipelineSelection.FlowRef)?.id
    val pane = EditorPaneState(device, false, {}, false, {}, store.isBusy(), profiles)
    Screen(state.settings?.id, device, state.panelState.gitSession, null, state.panelState.folderOpener) {
        PaneLayout(createPaneState(tabs), pane, null) {
            PipelinePanel(
                device, selection, device.units.map { it.id },
                { line -> flowId?.let { id -> line.toIntOrNull()?.let { device.commands.openDetail(id, it) } } },
                { tabs.selectTarget(PipelineSelection.PipelineRef(it)) },
                tabs::selectTarget,
                liveMode, { liveMode = !liveMode }, stepMode, { stepMode = !stepMode },
                { id, name -> if (device.findChain(id) != null) device.commands.renameChainGroup(id, name) else device.commands.renameScenario(id, name) },
                tabs.loading, { tabs.loading = !tabs.loading },
                { target ->
                    val ref = when (target) {
                        is RunTarget.Pipeline -> "scenario" to target.id
                        is RunTarget.Chain -> "chain" to target.id
                        is RunTarget.Devices -> null
                    }
                    ref?.takeUnless { store.session.enqueue(PendingReport(listOf(it), listOfNotNull(device.selectedDevice))) }?.let {
                        AppNotifications.warn(if (device.selectedDevice == null) "Pick a device to run on first." else "Another run is going on.")
                    }
                },
                { request -> openEdit(request, device, tabs, editor) },
                { _, _ -> }, { _, _ -> },
                tabs.bottomPanelDragging, { tabs.bottomPanelDragging = true },
                { it in device.listItems }, { it in device.listItems },
                { togglePin(device, it) }, { togglePin(device, it) },
                profiles = profiles,
                flowEditorContext = state.panelState,
                historyModel = RunHistoryModel(device.runHistory),
                workspaceId = state.settings?.id,
                sidebarTab = sidebarTab,
                onSidebarTabChange = { sidebarTab = it },
                onSidebarExpand = { tabs.bottomPanelDragging = false },
            )
        }
    }
}

/** A flow opens in the editor; a scenario or chain opens its rename dialog. */
private fun openEdit(request: EditRequest, device: DeviceState, tabs: TabsState, editor: SuiteEditorState) {
    val id = (request as? EditRequest.Item)?.id ?: return
    device.findScenario(id)?.let { editor.range = id to it.name; return }
    device.findChain(id)?.let { editor.previousRange = id to it.name; return }
    tabs.openTab(id)
}

private fun togglePin(device: DeviceState, id: String) {
    if (id in device.listItems) device.commands.unpin(id) else device.commands.pin(id)
}
