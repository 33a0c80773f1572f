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

fun DeviceState.buildUiState(preset: List<LinkItem>): PresetState =
    PresetState(modules = modules, configPresets = scenarios, chainGroups = chains, presets = preset)

@Composable
fun rememberPresetPanel(cs: DeviceState, ccg1: AppStore): PresetPanelState {
    val preset by ccg1.presetStore.presets.collectAsState()
    val list = preset
    // Recomputed only when the preset list or one of these device fields changes. Other fields of
    // cs do not refresh the panel.
    return remember(list, cs.modules, cs.scenarios, cs.chains, cs.devices, cs.selectedDevice) {
        val ui = cs.buildUiState(list)
        val devices = cs.devices.filter(ConnectedDevice::isOnline)
        PresetPanelState(
            presets = list.map { preset -> PresetSummary(preset.name, PresetFilter.refsFor(preset, ui).size, preset.description, RunLabelFormatter.format(preset.name)) },
            presetRows = PresetFilter.allRefs(ui).mapNotNull { ref -> lookupPresetValue(ref, cs)?.let { PresetEntry(ref, it) } },
            devices = devices,
            selectedSerial = cs.selectedDevice?.serial,
        )
    }
}

fun createPresetActions(cs: DeviceState, cay1: SuiteEditorState, ccg1: AppStore, onSelect: (PresetRef) -> Unit): PresetActions =
    PresetActions(
        onNewPreset = { cay1.editorVisible = true },
        onSelectPreset = { name ->
            ccg1.presetStore.presets.value.firstOrNull { it.name == name }?.let { cay1.editorRequest = SuiteEditorRequest(it) }
        },
        onApplyPresetTo = { name, serials -> applyPresetToDevices(name, serials, cs, cay1, ccg1) },
        onCopyPreview = ::copy,
        onSelectPipeline = onSelect,
    )

@Composable
fun PresetSection(cs: DeviceState, cay1: SuiteEditorState, ccg1: AppStore, onSelect: (PresetRef) -> Unit) {
    if (cay1.editorVisible) {
        NewPresetDialog(
            existingNames = ccg1.presetStore.presets.value.map { it.name },
            onSaved = { name -> cay1.editorVisible = false; cay1.editorRequest = SuiteEditorRequest(null, name) },
            onDismiss = { cay1.editorVisible = false },
        )
    }
    // Without an editor request only the new-preset dialog can be shown.
    val request = cay1.editorRequest ?: return
    val store = ccg1.presetStore
    PresetEditor(
        state = remember(request) { PresetHeader(editorRows(cs), request.original, request.name) },
        actions = remember(cs.scenarios, cs.chains, cs.modules) { PresetDetails(cs.modules, cs.scenarios) },
        matchesPresetName = remember(store) { { preset: LinkItem, originalName: String? -> store.matches(preset, originalName) } },
        onDeletePreset = remember(store) { store::delete },
        onSelectPipeline = onSelect,
        onClose = { cay1.editorRequest = null },
    )
}

// Rows for every pipeline and chain, labelled with the name of their module.
private fun editorRows(cs: DeviceState): List<PresetRow> {
    val moduleNames = cs.modules.associate { it.id to it.name }
    // The module label is null when moduleId is null or names no known module.
    return cs.scenarios.map { PresetRow(PresetRef(PresetKind.Pipeline, it.id), it.name, it.moduleId?.let { id -> moduleNames[id] }, it.tags) } +
        cs.chains.map { PresetRow(PresetRef(PresetKind.Chain, it.id), it.name, it.moduleId?.let { id -> moduleNames[id] }, it.tags) }
}

private fun lookupPresetValue(ref: PresetRef, cs: DeviceState): String? = when (ref.kind) {
    PresetKind.Pipeline -> cs.scenarios.firstOrNull { it.id == ref.key }?.name
    PresetKind.Chain -> cs.chains.firstOrNull { it.id == ref.key }?.name
}

private fun copy(text: String) {
    // Any failure to reach the system clipboard is swallowed, so copying then does nothing instead
    // of throwing.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

private fun applyPresetToDevices(
    name: String,
    serials: List<String>,
    cs: DeviceState,
    cay1: SuiteEditorState,
    ccg1: AppStore,
) {
    val suite = ccg1.presetStore.presets.value.firstOrNull { it.name == name } ?: return
    // Only devices that are online and whose serial was passed in are kept, so offline selections
    // are skipped silently.
    val targets = cs.devices.filter { it.isOnline && it.serial in serials }
    // With no usable target, show(name) is called and no report is published.
    if (targets.isEmpty()) {
        cay1.show(name)
        return
    }
    if (targets.size > 1 && !PluginPolicy.allowsPlan()) {
        AppNotifications.warn("Runs on several devices come with a plan.", "Start the trial or add a license in Settings.")
        return
    }
    val all = PresetFilter.refsFor(suite, cs.buildUiState(ccg1.presetStore.presets.value))
    val refs = all.map { KeyNormalizer.normalize(it.kind.name) to it.key }
    // Two or more targets give a multi report, and exactly one gives a single report.
    val kind = if (targets.size > 1) ReportKind.MULTI else ReportKind.SINGLE
    ccg1.session.enqueue(PendingReport(refs, targets, kind, cay1.range, cay1.previousRange))
}

fun createDeviceActions(cay1: SuiteEditorState, ccg1: AppStore): SavedPresetActions =
    SavedPresetActions(
        { cay1.editingPreset = DefaultFilterHolder.getDefaultFilter() },
        { name -> ccg1.presetRepository.presets.value.firstOrNull { it.name == name }?.let { cay1.editingPreset = it } },
        { name, target -> cay1.assignPreset(target, name) },
    )

@Composable
fun PresetDialogHost(cs: DeviceState, cay1: SuiteEditorState, ccg1: AppStore) {
    val editing = cay1.editingPreset ?: return
    // The marker stands for a preset that has not been saved yet.
    val existing = editing.takeIf { it !== DefaultFilterHolder.getDefaultFilter() }
    val onClose = { cay1.editingPreset = null }
    // Keyed on editing, so loading restarts whenever a different preset is opened. Loading starts
    // in the Loading state.
    val loadState by produceState<PresetLoadResult>(PresetLoadResult.Loading, editing) {
        val ui = cs.buildUiState(emptyList())
        val refs = PresetFilter.initialRefs(ui)
        // The load runs on Dispatchers.Default to keep it off the UI thread.
        value = withContext(Dispatchers.Default) {
            PresetLoadResult.loadTyped(listOfNotNull(cs.selectedDevice?.serial), UndoStack()) {
                val view = ui.copy(selectedRefs = refs)
                RunResult.of(view, cs.devices, ccg1.resolve(refs.map { KeyNormalizer.normalize(it.kind.name) to it.key }), cs.selectedDevice)
            }
        }
    }
    when (val state = loadState) {
        PresetLoadResult.Loading -> PresetLoadStatus(null, onClose)
        is PresetLoadResult.Failed -> PresetLoadStatus(state.message, onClose)
        is PresetLoadResult.Ready -> {
            // The form is rebuilt only when a new model arrives. It is seeded with the serials of
            // the model's target devices.
            val form = remember(state.model) {
                PresetForm(existing, state.model.target.devices.mapTo(HashSet()) { it.serial })
            }
            // An existing preset is loaded into each new model once. A new preset leaves the model
            // at its defaults.
            LaunchedEffect(state.model) {
                existing?.let { state.model.load(it) }
            }
            val validateName: (PresetRecord, String?) -> String? = { preset, originalName ->
                if (saveNewPreset(ccg1.presetRepository, preset, originalName)) null else "Another preset has this name."
            }
            val repository = ccg1.presetRepository
            PresetFormView(state.model, form, validateName, remember(repository) { repository::delete }, onClose)
        }
    }
}

private fun saveNewPreset(repo: PresetRepository, preset: PresetRecord, originalName: String?): Boolean {
    // The original name is excluded so that saving an edited preset under its own name is not
    // rejected. Editing "A" and keeping "A" passes this check.
    val taken = repo.presets.value.any { it.name == preset.name && it.name != originalName }
    if (taken) return false
    // The rename must succeed before saving. If it fails, nothing is saved and the caller shows
    // the name error.
    if (originalName != null && originalName != preset.name && !repo.rename(originalName, preset.name)) return false
    repo.save(preset)
    return true
}

fun PresetRef.toTarget(): EditTarget = when (kind) {
    PresetKind.Pipeline -> EditTarget.Pipeline(key)
    PresetKind.Chain -> EditTarget.Chain(key)
}
