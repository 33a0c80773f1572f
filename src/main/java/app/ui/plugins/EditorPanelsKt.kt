/*
 * Chooses editor overlays from nullable fields of SuiteEditorState: a branch view, scenario and
 * chain rename dialogs, and a tag picker. Each field is checked separately, so several overlays
 * can be composed together. Callbacks send commands through deviceState.commands and then null the
 * field that opened them, which removes that overlay on the next recomposition.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
internal fun EditorContent(
    deviceState: DeviceState,
    tabsState: TabsState,
    suiteEditorState: SuiteEditorState,
    caseLinkParams: CaseLinkParams
) {
    val selectedGroup = suiteEditorState.selectedGroup
    if (selectedGroup != null) {
        BranchContent(
            deviceState,
            tabsState,
            suiteEditorState,
            caseLinkParams,
            selectedGroup
        )
    }
    // A non-null range means a scenario rename is pending, and it must destructure into an id and
    // a name, as a Pair does.
    val scenarioRename = suiteEditorState.range
    if (scenarioRename != null) {
        val (scenarioId, scenarioName) = scenarioRename
        // Confirming sends the rename first, then clears range to close this dialog, and then sets
        // selectedGroup so the branch view opens for the renamed scenario.
        RenameDialog(
            initialName = scenarioName,
            onConfirm = { newName ->
                val renamedId = scenarioId.also { deviceState.commands.renameScenario(it, newName) }
                suiteEditorState.range = null
                suiteEditorState.selectedGroup = SelectionEvent.ScenarioRenamed(scenarioId, renamedId)
            },
            onDismiss = { suiteEditorState.range = null },
        )
    }
    // This is the same flow as the scenario rename, but it uses previousRange and renames a chain
    // group.
    val chainRename = suiteEditorState.previousRange
    if (chainRename != null) {
        val (chainId, chainName) = chainRename
        RenameDialog(
            initialName = chainName,
            onConfirm = { newName ->
                val renamedId = chainId.also { deviceState.commands.renameChainGroup(it, newName) }
                suiteEditorState.previousRange = null
                suiteEditorState.selectedGroup = SelectionEvent.ChainRenamed(chainId, renamedId)
            },
            onDismiss = { suiteEditorState.previousRange = null },
        )
    }
    val selectedFilter = suiteEditorState.selectedFilter
    if (selectedFilter != null) {
        TabContent(deviceState, suiteEditorState, selectedFilter)
    }
}

@Composable
private fun BranchContent(
    deviceState: DeviceState,
    tabsState: TabsState,
    suiteEditorState: SuiteEditorState,
    caseLinkParams: CaseLinkParams,
    selectedGroup: SelectionEvent
) {
    // Collecting each store flow as Compose state makes the branch view recompose when profiles,
    // reports or the current report change.
    val scenarios by caseLinkParams.profileStore.appProfiles().collectAsState()
    val definitions by caseLinkParams.selectionStore.reports.collectAsState()
    val selected by caseLinkParams.selectionStore.report.collectAsState()

    // Opening in Flows previews the named tab before switching screen, so that tab is shown there;
    // closing clears selectedGroup, which drops this view.
    BranchView(
        state = deviceState,
        selection = selectedGroup,
        onClose = { suiteEditorState.selectedGroup = null },
        onOpenInFlows = { name ->
            tabsState.previewTab(name)
            tabsState.screen = Screen.Flows
        },
        flows = scenarios,
        tabs = definitions,
        selected = selected,
        profiles = deviceState.reports,
    )
}

@Composable
private fun TabContent(
    deviceState: DeviceState,
    suiteEditorState: SuiteEditorState,
    selectedFilter: FlowStep
) {
    // The first tag is taken as the current kind, and it is null if the item is missing or
    // untagged. The when is used as a value, so FlowStep has only these two subtypes.
    val currentType = when (selectedFilter) {
        is FlowStep.Pipeline -> deviceState.findScenario(selectedFilter.id)?.tags?.firstOrNull()
        is FlowStep.Chain -> deviceState.findChain(selectedFilter.id)?.tags?.firstOrNull()
    }
    // A scenario named Login gives "Scenario · Login", and a missing item gives a null label.
    val contextLabel = when (selectedFilter) {
        is FlowStep.Pipeline -> deviceState.findScenario(selectedFilter.id)?.name?.let { "Scenario · $it" }
        is FlowStep.Chain -> deviceState.findChain(selectedFilter.id)?.name?.let { "Chain · $it" }
    }
    // Picking sends the matching set command and then clears selectedFilter to close the picker;
    // dismissing only clears it.
    TabPicker(
        state = currentType,
        choices = deviceState.tags,
        onPick = { type ->
            when (selectedFilter) {
                is FlowStep.Pipeline -> deviceState.commands.setScenarioKind(selectedFilter.id, type)
                is FlowStep.Chain -> deviceState.commands.setChainKind(selectedFilter.id, type)
            }
            suiteEditorState.selectedFilter = null
        },
        onDismiss = { suiteEditorState.selectedFilter = null },
        label = contextLabel,
    )
}
