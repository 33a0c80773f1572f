/*
 * Shows a screen that runs scenarios on the selected device. It reads scenarios and presets from
 * the scenario store as Compose state and picks the scenario whose name equals the suite's primary
 * text. It builds filters for that scenario, or for all scenarios when none matches, and starts
 * the run off the main thread through produceState. The resulting state picks a status view or a
 * run panel, and the panel's callbacks record the controller's description before calling reset.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RunScenarios(
    runContext: DeviceState,
    suiteState: SuiteEditorState,
    caseLinkParams: CaseLinkParams
) {
    val appStore = caseLinkParams.scenarioStore
    val scenariosState = appStore.scenarios.collectAsState()
    val presetStore = appStore.presetRepository
    val presetsState = presetStore.presets.collectAsState()

    // Keyed on the preset store, so the actions are rebuilt only when a different store instance
    // arrives; each lambda forwards straight to the store.
    val presetActions = remember(presetStore) {
        RunPresetActions(
            save = { preset -> presetStore.save(preset) },
            rename = { oldName, newName -> presetStore.rename(oldName, newName) },
            delete = { name -> presetStore.delete(name) }
        )
    }
    val reset = remember(suiteState) {
        { resetSelection(suiteState) }
    }

    // Stays null when the primary text is null or when no scenario has exactly that name.
    var scenario: ScenarioPreset? = null
    run {
        val primaryText = suiteState.primaryText
        if (primaryText != null) {
            val allScenarios = getScenarios(scenariosState)
            scenario = allScenarios.firstOrNull { it.name == primaryText }
        }
    }
    // Both branches build the preset state from the same scenario list; only the chosen
    // ScenarioFilter factory differs.
    val filters = scenario?.let {
        ScenarioFilter.forScenario(it, buildUiState(runContext, getScenarios(scenariosState)))
    } ?: ScenarioFilter.all(buildUiState(runContext, getScenarios(scenariosState)))

    // Read during composition, so the run label and the preset lookup below use the value from
    // before the callbacks overwrite it.
    val labelSnapshot = suiteState.secondaryText
    // produceState has no keys, so the run starts once while this composable stays composed; later
    // changes to filters or the device do not restart it.
    val runState = produceState<RunUiState>(initialValue = RunUiState.Idle) {
        val request = RunRequest(
            suiteName = appStore.initialProject,
            environment = runContext.report?.name,
            selectedScenarios = runContext.filters,
            filters = filters
        )
        // Idle is shown until start returns on the Default dispatcher. With no selected device,
        // the device list is empty.
        value = withContext(Dispatchers.Default) {
            RunUiState.start(
                deviceIds = listOfNotNull(runContext.selectedDevice?.serial),
                history = suiteState.history
            ) { buildRunResult(filters, request, runContext, appStore) }
        }
    }

    when (val uiState = getRunState(runState)) {
        RunUiState.Idle -> StatusView(error = null, onBack = reset)
        is RunUiState.Failed -> StatusView(error = uiState.error, onBack = reset)
        is RunUiState.Running -> {
            val runLabel = when {
                scenario != null -> "Run ${scenario.name}"
                labelSnapshot != null -> "Run $labelSnapshot"
                else -> "Run all scenarios"
            }
            // Applies the preset whose name matches the stored label, if there is one.
            LaunchedEffect(uiState.controller) {
                // Matches presets by exact name; nothing is applied when the label is null or no
                // preset matches.
                if (labelSnapshot != null) {
                    val presets = getPresets(presetsState)
                    val matched = presets.firstOrNull { it.name == labelSnapshot }
                    matched?.let { uiState.controller.applyPreset(it) }
                }
            }
            RunPanel(
                vars = uiState.controller,
                presets = getPresets(presetsState),
                actions = presetActions,
                onRunClick = { report ->
                    onRunFinished(suiteState, uiState, appStore, reset, report)
                },
                onRunAllClick = {
                    onRunAll(suiteState, uiState, reset)
                },
                formattedLabel = { label ->
                    formatRunLabel(scenario, scenariosState, label)
                },
                runButtonLabel = runLabel
            )
        }
    }
}

private fun getScenarios(state: State<List<ScenarioPreset>>): List<ScenarioPreset> = state.value

private fun getPresets(state: State<List<PresetRecord>>): List<PresetRecord> = state.value
private fun getRunState(state: State<RunUiState>): RunUiState = state.value

/**
 * Clears the primary text, so on the next composition no scenario is selected.
 */
private fun resetSelection(suite: SuiteEditorState) {
    suite.runDialogOpen = false
    suite.primaryText = null
}

private fun onRunFinished(
    suite: SuiteEditorState, uiState: RunUiState.Running,
    appStore: AppStore, reset: () -> Unit, report: PendingReport
) {
    // The description is taken before reset runs, then the report is queued on the session.
    suite.secondaryText = uiState.controller.describe()
    appStore.session.enqueue(report)
    reset()
}

private fun onRunAll(
    suite: SuiteEditorState,
    uiState: RunUiState.Running,
    reset: () -> Unit
) {
    // Same as a finished run, but no report is queued.
    suite.secondaryText = uiState.controller.describe()
    reset()
}

private fun formatRunLabel(
    scenario: ScenarioPreset?,
    scenariosState: State<List<ScenarioPreset>>,
    label: String
): String {
    // The count is the size of the whole scenario list, not the number of filtered scenarios.
    return RunLabelFormatter.format(
        baseLabel = label,
        scenarioName = scenario?.name,
        scenarioCount = getScenarios(scenariosState).size
    )
}

private fun buildRunResult(
    filters: List<FilterOption>,
    request: RunRequest,
    runContext: DeviceState,
    appStore: AppStore
): RunResult {
    // Each filter key is normalized before the pairs are resolved by the store; the run id is left
    // null.
    val scenariosPayload = filters.map { KeyNormalizer.normalize(it.key) to it.value }
    return RunResult.create(
        request = request,
        runId = null,
        scenarios = appStore.resolve(scenariosPayload),
        placeholderDevice = runContext.selectedDevice
    )
}

/**
 * The fourth argument of PresetState is always an empty list here.
 */
private fun buildUiState(runContext: DeviceState, scenarios: List<ScenarioPreset>): PresetState =
    PresetState(runContext.modules, scenarios, runContext.chains, emptyList())
