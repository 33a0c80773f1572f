/*
 * Turns a device's pipeline, chain and module lists and the stored presets into Compose panels for
 * browsing, editing and running presets. rememberPresetPanel derives the list summaries and rows.
 * createPresetActions and createDeviceActions turn user events into changes on a shared
 * SuiteEditorState. PresetSection and PresetDialogHost read that same state to decide what to
 * draw: editorVisible opens the naming dialog, editorRequest opens the preset editor, and
 * editingPreset opens the saved preset form, each closed by resetting it. Applying a preset
 * resolves its refs and queues one report for the chosen online devices.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppNotifications
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device scenarios become configPresets and chains become chainGroups, with the given list as
 * presets.
 */
fun DeviceState.buildUiState(preset: List<LinkItem>): PresetState =
    PresetState(modules = modules, configPresets = scenarios, chainGroups = chains, presets = preset)

@Composable
fun rememberPresetPanel(deviceState: DeviceState, appStore: AppStore): PresetPanelState {
    val presets by appStore.presetStore.presets.collectAsState()
    // Recomputed only when the preset list or one of these device fields changes. Other fields of
    // deviceState do not refresh the panel.
    return remember(presets, deviceState.modules, deviceState.scenarios, deviceState.chains, deviceState.devices, deviceState.selectedDevice) {
        val ui = deviceState.buildUiState(presets)
        // Only online devices are offered as targets, while selectedSerial still comes from
        // selectedDevice even if that device is offline.
        val devices = deviceState.devices.filter(ConnectedDevice::isOnline)
        PresetPanelState(
            presets = presets.map { preset -> PresetSummary(preset.name, PresetFilter.refsFor(preset, ui).size, preset.description, RunLabelFormatter.format(preset.name)) },
            presetRows = PresetFilter.allRefs(ui).mapNotNull { ref -> lookupPresetValue(ref, deviceState)?.let { PresetEntry(ref, it) } },
            devices = devices,
            selectedSerial = deviceState.selectedDevice?.serial,
        )
    }
}

fun createPresetActions(deviceState: DeviceState, editor: SuiteEditorState, appStore: AppStore, onSelect: (PresetRef) -> Unit): PresetActions =
    PresetActions(
        onNewPreset = { editor.editorVisible = true },
        onSelectPreset = { name ->
            appStore.presetStore.presets.value.firstOrNull { it.name == name }?.let { editor.editorRequest = SuiteEditorRequest(it) }
        },
        onApplyPresetTo = { name, serials -> applyPresetToDevices(name, serials, deviceState, editor, appStore) },
        onCopyPreview = ::copyToClipboard,
        onSelectPipeline = onSelect,
    )

@Composable
fun PresetSection(deviceState: DeviceState, editor: SuiteEditorState, appStore: AppStore, onSelect: (PresetRef) -> Unit) {
    // Saving a name closes this dialog and opens the editor with no original preset and the chosen
    // name.
    if (editor.editorVisible) {
        NewPresetDialog(
            existingNames = appStore.presetStore.presets.value.map { it.name },
            onSaved = { name -> editor.editorVisible = false; editor.editorRequest = SuiteEditorRequest(null, name) },
            onDismiss = { editor.editorVisible = false },
        )
    }
    // With no request, only the dialog above can be drawn.
    val request = editor.editorRequest ?: return
    val store = appStore.presetStore
    PresetEditor(
        state = remember(request) { PresetHeader(editorRows(deviceState), request.original, request.name) },
        actions = remember(deviceState.scenarios, deviceState.chains, deviceState.modules) { PresetDetails(deviceState.modules, deviceState.scenarios) },
        matchesPresetName = remember(store) { { preset: LinkItem, originalName: String? -> store.matches(preset, originalName) } },
        onDeletePreset = remember(store) { store::delete },
        onSelectPipeline = onSelect,
        onClose = { editor.editorRequest = null },
    )
}

// Rows for every pipeline and chain, labelled with the name of their module.
private fun editorRows(deviceState: DeviceState): List<PresetRow> {
    val moduleNames = deviceState.modules.associate { it.id to it.name }
    // Pipelines come first, then chains, and a missing or unknown moduleId gives a null module
    // label.
    return deviceState.scenarios.map { PresetRow(PresetRef(PresetKind.Pipeline, it.id), it.name, it.moduleId?.let { id -> moduleNames[id] }, it.tags) } +
        deviceState.chains.map { PresetRow(PresetRef(PresetKind.Chain, it.id), it.name, it.moduleId?.let { id -> moduleNames[id] }, it.tags) }
}

private fun lookupPresetValue(ref: PresetRef, deviceState: DeviceState): String? = when (ref.kind) {
    PresetKind.Pipeline -> deviceState.scenarios.firstOrNull { it.id == ref.key }?.name
    PresetKind.Chain -> deviceState.chains.firstOrNull { it.id == ref.key }?.name
}

private fun copyToClipboard(text: String) {
    // Clipboard failures, such as in a headless environment, are swallowed so copying never
    // throws.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

private fun applyPresetToDevices(
    name: String,
    serials: List<String>,
    deviceState: DeviceState,
    editor: SuiteEditorState,
    appStore: AppStore,
) {
    // An unknown preset name returns without any feedback.
    val suite = appStore.presetStore.presets.value.firstOrNull { it.name == name } ?: return
    val targets = deviceState.devices.filter { it.isOnline && it.serial in serials }
    // When no selected device is online, the editor is shown for the preset instead of running it.
    if (targets.isEmpty()) {
        editor.show(name)
        return
    }
    // For example, two online targets without a plan give a warning and queue nothing, while a
    // single target always passes this check.
    if (targets.size > 1 && !PluginPolicy.allowsPlan()) {
        AppNotifications.warn("Runs on several devices come with a plan.", "Start the trial or add a license in Settings.")
        return
    }
    val all = PresetFilter.refsFor(suite, deviceState.buildUiState(appStore.presetStore.presets.value))
    // Each ref becomes a pair of its normalized kind name and key, so a Pipeline ref with key p1
    // pairs the normalized "Pipeline" with p1.
    val refs = all.map { KeyNormalizer.normalize(it.kind.name) to it.key }
    val kind = if (targets.size > 1) ReportKind.MULTI else ReportKind.SINGLE
    // The editor's current and previous ranges travel with the queued report.
    appStore.session.enqueue(PendingReport(refs, targets, kind, editor.range, editor.previousRange))
}

fun createDeviceActions(editor: SuiteEditorState, appStore: AppStore): SavedPresetActions =
    SavedPresetActions(
        { editor.editingPreset = DefaultFilterHolder.getDefaultFilter() },
        { name -> appStore.presetRepository.presets.value.firstOrNull { it.name == name }?.let { editor.editingPreset = it } },
        { name, target -> editor.assignPreset(target, name) },
    )

@Composable
fun PresetDialogHost(deviceState: DeviceState, editor: SuiteEditorState, appStore: AppStore) {
    val editing = editor.editingPreset ?: return
    // The marker stands for a preset that has not been saved yet.
    val existing = editing.takeIf { it !== DefaultFilterHolder.getDefaultFilter() }
    val onClose = { editor.editingPreset = null }
    // Starts as Loading and reruns whenever a different preset is being edited.
    val loadState by produceState<PresetLoadResult>(PresetLoadResult.Loading, editing) {
        // Built with no presets; the resolve step runs on the Default dispatcher so the UI thread
        // is not blocked.
        val ui = deviceState.buildUiState(emptyList())
        val refs = PresetFilter.initialRefs(ui)
        value = withContext(Dispatchers.Default) {
            // Only the selected device's serial is passed, or an empty list when none is selected.
            PresetLoadResult.loadTyped(listOfNotNull(deviceState.selectedDevice?.serial), UndoStack()) {
                val view = ui.copy(selectedRefs = refs)
                RunResult.of(view, deviceState.devices, appStore.resolve(refs.map { KeyNormalizer.normalize(it.kind.name) to it.key }), deviceState.selectedDevice)
            }
        }
    }
    when (val state = loadState) {
        PresetLoadResult.Loading -> PresetLoadStatus(null, onClose)
        is PresetLoadResult.Failed -> PresetLoadStatus(state.message, onClose)
        is PresetLoadResult.Ready -> {
            val form = remember(state.model) {
                // The form starts with the serials of the devices in the loaded model's target.
                PresetForm(existing, state.model.target.devices.mapTo(HashSet()) { it.serial })
            }
            LaunchedEffect(state.model) {
                // Only an existing preset is loaded into the model; a new one keeps the model as
                // loaded.
                existing?.let { state.model.load(it) }
            }
            // A null result means the name was accepted and the preset is already saved.
            val validateName: (PresetRecord, String?) -> String? = { preset, originalName ->
                if (saveNewPreset(appStore.presetRepository, preset, originalName)) null else "Another preset has this name."
            }
            val repository = appStore.presetRepository
            PresetFormView(state.model, form, validateName, remember(repository) { repository::delete }, onClose)
        }
    }
}

private fun saveNewPreset(repo: PresetRepository, preset: PresetRecord, originalName: String?): Boolean {
    // The preset's own original name does not count as taken: saving A unchanged passes, but
    // renaming A to B while B exists fails.
    val taken = repo.presets.value.any { it.name == preset.name && it.name != originalName }
    if (taken) return false
    // The rename runs before save so the record is stored under the new name, and a failed rename
    // stops before anything is saved.
    if (originalName != null && originalName != preset.name && !repo.rename(originalName, preset.name)) return false
    repo.save(preset)
    return true
}

/**
 * The ref's key becomes the target id for the matching kind.
 */
fun PresetRef.toTarget(): EditTarget = when (kind) {
    PresetKind.Pipeline -> EditTarget.Pipeline(key)
    PresetKind.Chain -> EditTarget.Chain(key)
}
