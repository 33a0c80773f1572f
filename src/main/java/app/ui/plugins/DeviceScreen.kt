/*
 * Builds the device screen from device state: flow entries become tappable scenario and chain
 * items, devices become online counts and subtitle lines, and everything is handed to
 * DeviceLayout, with a ScanBanner drawn after it. A tap runs the item's command on DeviceState, a
 * hold opens the matching target through TabsState, and the log handler records the item under the
 * entry's id. The scan status shown comes from rememberScanStatus, which calls finish on the scan
 * once its watched inputs have stayed unchanged for 500 ms.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

@Composable
fun DeviceScreen(
    state: DeviceState,
    tabs: TabsState,
    editor: SuiteEditorState,
    details: CaseLinkParams,
    entry: DeviceEntry?,
    items: List<FlowInfo>
) {
    val store = details.scenarioStore
    // The item list is rebuilt only when one of these keys changes. Any other change to the state
    // reuses the list that was built last.
    val deviceItems = remember(
        items,
        state.scenarios,
        state.chains,
        state.currentFlow,
        state.currentChain
    ) { items.toDeviceItems(state) }
    val scanState = rememberScanStatus(store)
    // The model is rebuilt on every recomposition. For example, 5 devices with 3 online give
    // online 3 and total 5, and each line joins the display name and subtitle with a middle dot.
    val model = DeviceScreenModel(
        online = state.devices.count { it.isOnline },
        total = state.devices.size,
        lines = state.devices.map { "${it.displayName} \u00b7 ${DeviceSubtitles.subtitle(it)}" },
        viewState = state.viewState,
        reports = buildReports(state)
    )
    val handlers = ActionHandlers(
        items = deviceItems,
        onTap = { state.handleAction(it) },
        onHold = { tabs.dispatchAction(it) },
        onLogTap = { logDeviceAction(entry, it) }
    )
    val presetPanel = rememberPresetPanel(state, store)
    val presetActions = createPresetActions(state, editor, store) { tabs.dispatchSelection(it) }
    val presetState = store.presetStore.presets.collectAsState().value
    val deviceActions = createDeviceActions(editor, store)
    DeviceLayout(
        model = model,
        onReconnect = { DeviceStore.refresh() },
        buttons = handlers,
        presetPanel = presetPanel,
        presetActions = presetActions,
        presetList = presetState,
        deviceActions = deviceActions,
        scan = scanState,
        scanDismiss = store.scan::restart,
        body = { HomeBody(state, details) },
        panelModel = { state.toPanelModel(it) },
        runPresets = store.presetRepository.presets.collectAsState().value,
        onRegression = { editor.runDialogOpen = true },
    )
    ScanBanner(
        scan = store.scan,
        editor = store.editor,
        deviceLabel = entry?.label.orEmpty()
    )
}

@Composable
private fun rememberScanStatus(
    store: AppStore
): ScanStatus {
    val paths by store.editor.pathState.paths.collectAsState()
    val selected by store.session.snapshot.collectAsState()
    // The value is null both when no run is going and when the run is finished. Finishing a
    // run therefore counts as a key change for the effect below.
    val progressPath = when (val pick = selected) {
        null -> null
        else -> if (!pick.isBusy()) null else pick.title
    }
    val currentFiles by store.units.collectAsState()
    // Only names and files feed the effect key, so other changes to file items do not restart
    // the scan timer.
    val progressFiles = remember(currentFiles) { currentFiles.map { item -> item.name to item.file } }
    val existingClocked by store.session.history.collectAsState()
    // Finishes the scan shortly after any of the watched inputs changes.
    LaunchedEffect(paths, progressPath, progressFiles, existingClocked) {
        // LaunchedEffect cancels this coroutine and starts a new one whenever a key changes. A
        // burst of changes therefore calls finish only once, 500 ms after the last change.
        delay(500)
        store.scan.finish()
    }
    // The latest scan state is read through collectAsState, so a state change recomposes the
    // caller.
    return store.scan.state.collectAsState().value
}

/**
 * Output keeps the input order. An entry whose id no longer resolves to a scenario or chain is
 * dropped, so the result can be shorter than the list it came from.
 */
private fun List<FlowInfo>.toDeviceItems(state: DeviceState): List<DeviceItem> = buildList {
    this@toDeviceItems.forEach { item ->
        when (item.kind) {
            EntryKind.SCENARIO -> state.findScenario(item.id)?.let { group ->
                add(
                    DeviceItem(
                        id = group.id,
                        title = group.name,
                        kind = IconSet.SCENARIO,
                        count = group.items.size,
                        status = state.pipelineRun(group.id)?.status()
                    )
                )
            }
            EntryKind.CHAIN -> state.findChain(item.id)?.let { group ->
                add(
                    DeviceItem(
                        id = group.id,
                        title = group.name,
                        kind = IconSet.CHAIN,
                        count = group.members.size,
                        status = state.currentChain?.takeIf { it.id() == group.id }?.status()
                    )
                )
            }
        }
    }
}

/**
 * Runs the scenario or chain action for the tapped item.
 */
private fun DeviceState.handleAction(item: DeviceItem) {
    when (item.kind) {
        IconSet.SCENARIO -> commands.onScenario(item.id)
        IconSet.CHAIN -> commands.onChain(item.id)
    }
}

/**
 * Maps the item's kind to the selection type that TabsState.showTarget takes.
 */
private fun DeviceItem.toActionRequest(): PipelineSelection = when (kind) {
    IconSet.SCENARIO -> PipelineSelection.PipelineRef(id)
    IconSet.CHAIN -> PipelineSelection.ChainRef(id)
}

private fun logAction(screen: String, item: DeviceItem) {
    // Any kind other than SCENARIO is logged as CHAIN.
    val kind = if (item.kind == IconSet.SCENARIO) EntryKind.SCENARIO else EntryKind.CHAIN
    AnalyticsLogger.log(screen = screen, kind = kind, itemId = item.id)
}

@Composable
private fun HomeBody(
    state: DeviceState,
    params: CaseLinkParams
) {
    ShellContent(state, params)
}

private fun logDeviceAction(entry: DeviceEntry?, item: DeviceItem) {
    // Nothing is logged when the entry or its id is null.
    entry?.id?.let { route -> logAction(route, item) }
}

private fun TabsState.dispatchAction(item: DeviceItem) {
    showTarget(item.toActionRequest())
}

private fun TabsState.dispatchSelection(selection: PresetRef) {
    showTarget(selection.toSelectionKey())
}

/**
 * Turns a failure card into the panel's result, with a retry bound to this state.
 */
private fun DeviceState.toPanelModel(failure: FailureCard): ActionResult =
    wrapWithRetry(this, failure)
