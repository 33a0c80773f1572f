/*
 * Lays out the plugin workspace: a resizable sidebar on the left, the editor or details view for
 * the current selection on the right, and a run console beneath it. The sidebar width lives in one
 * Animatable that is shared by a LaunchedEffect (which follows `collapsed` and `sidebarWidth`) and
 * by the drag callbacks. The `resizing` flag hands control of that width from the effect to the
 * drag and back. The selection picks which view fills the main area, and the console record and
 * title are built from the device's run state for that selection.
 */
package app.ui.plugins

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ge.devtool.app.NetworkLogStore
import ge.devtool.app.model.AppProfile
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GapResizeHandle
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.sidePanelAnimationSpec

import kotlin.math.max

import kotlinx.coroutines.launch

/**
 * Upper bound for a dragged width: three times the default panel width, applied both while
 * dragging and on release.
 */
private val MaxSidebarWidth = ConductorChromeTokens.sidePanelWidth * 3
/**
 * Width of the collapsed rail; the animation target while collapsed and the minimum card width
 * while expanded.
 */
private val CollapsedSidebarWidth = 30.dp

// Extra width added to the collapse threshold while the sidebar is collapsed.
private val CollapsedThresholdPadding = 24.dp

/**
 * Stateless about selection, tabs and stored width: each change goes back through a callback. Only
 * the animated width, the selected history event and the reset counter are held locally.
 */
@Composable
internal fun PipelinePanel(
    device: DeviceState,
    selection: PipelineSelection?,
    list: List<String>,
    onSelectSlot: (String) -> Unit,
    onSelectPipeline: (String) -> Unit,
    onSelect: (PipelineSelection) -> Unit,
    liveMode: Boolean,
    onToggleLiveMode: () -> Unit,
    stepMode: Boolean,
    onToggleStepMode: () -> Unit,
    onRenameItem: (String, String) -> Unit,
    consoleExpanded: Boolean,
    onToggleConsole: () -> Unit,
    onRun: (RunTarget) -> Unit,
    onEdit: (EditRequest) -> Unit,
    onPipelineStepChange: (String, String) -> Unit,
    onChainStepChange: (String, String) -> Unit,
    collapsed: Boolean,
    onCollapse: () -> Unit,
    isPipelinePinned: (String) -> Boolean,
    isChainPinned: (String) -> Boolean,
    onTogglePipelinePin: (String) -> Unit,
    onToggleChainPin: (String) -> Unit,
    profiles: List<AppProfile> = emptyList(),
    flowEditorState: Any? = null,
    flowEditorContext: Any? = null,
    consoleFilter: ConsoleFilter? = null,
    historyModel: RunHistoryModel? = null,
    historyRun: RunHistory.Run? = null,
    workspaceId: String? = null,
    sidebarTab: SidebarTab = SidebarTab.Pipelines,
    onSidebarTabChange: (SidebarTab) -> Unit = {},
    onSidebarExpand: () -> Unit = {},
    sidebarWidth: Dp = ConductorChromeTokens.sidePanelWidth,
    onSidebarWidthChange: (Dp) -> Unit = {},
    sidebarQuery: String? = null,
    onSidebarQueryChange: (String) -> Unit = {},
    pickedSlot: String? = null,
) {
    // Shared by all three sidebar panels; the event count is null when there is no history run or
    // report.
    val sidebarTabs: @Composable () -> Unit = {
        SidebarTabs(sidebarTab, historyRun?.report?.events?.size, onSidebarTabChange)
    }
    // Keyed on `workspaceId`, so switching workspace drops the selected event.
    var selectedEventId by remember(workspaceId) { mutableStateOf<String?>(null) }
    // The event details are only shown while the history tab is active.
    val selectedEvent = historyRun?.report?.events
        ?.firstOrNull { it.id == selectedEventId }
        ?.takeIf { sidebarTab == SidebarTab.History }
    // Always clears the selected event first, so following a link closes the event details even
    // when nothing is opened. With no workspace, an unresolved target or an unknown prefix, the
    // selection is left alone. For example "pipeline:abc" becomes `PipelineRef("abc")`.
    val openLink: (String) -> Unit = { target ->
        selectedEventId = null
        val resolved = workspaceId?.let { LinkResolver.resolve(target, it) }
        if (resolved != null) {
            when {
                resolved.startsWith("flow:") ->
                    onSelect(PipelineSelection.FlowRef(resolved.removePrefix("flow:")))
                resolved.startsWith("pipeline:") ->
                    onSelect(PipelineSelection.PipelineRef(resolved.removePrefix("pipeline:")))
                resolved.startsWith("chain:") ->
                    onSelect(PipelineSelection.ChainRef(resolved.removePrefix("chain:")))
            }
        }
    }
    // Width in dp as a plain float. Keyed on `workspaceId`, so a new workspace starts directly at
    // its target width with no animation.
    val width = remember(workspaceId) {
        Animatable(if (collapsed) CollapsedSidebarWidth.value else sidebarWidth.value)
    }
    // True from the first drag event until the release animation ends; while set, the effect below
    // leaves the width alone.
    var resizing by remember { mutableStateOf(false) }
    // Restarts whenever `collapsed` or `sidebarWidth` changes. `resizing` is not a key, so a
    // change skipped during a drag is not replayed when the drag ends.
    LaunchedEffect(collapsed, sidebarWidth) {
        // A drag in progress owns the width.
        if (resizing) return@LaunchedEffect
        val target = if (collapsed) CollapsedSidebarWidth.value else sidebarWidth.value
        if (width.value != target) {
            width.animateTo(target, sidePanelAnimationSpec)
        }
    }
    // Reading the Animatable here makes the panel recompose on every animation frame.
    val currentWidth = width.value.dp
    // Bumped by a pending reset request or by the collapsed rail's third button, and passed to
    // PipelineSidebar together with a callback that sets it back to 0.
    var resetCounter by remember(workspaceId) { mutableIntStateOf(0) }
    val resetRequest = LocalPanelResetRequest.current
    // Keyed on the pending flag, so each new request bumps the counter once and is then
    // acknowledged.
    LaunchedEffect(resetRequest.pending) {
        if (resetRequest.pending) {
            resetCounter += 1
            resetRequest.acknowledge()
        }
    }

    Row(Modifier.fillMaxSize()) {
        // When collapsed, the card follows the animated width down to the rail, never below 0 dp.
        // When expanded, it is never narrower than the rail, even if a drag snaps the width lower.
        InsetCard(
            Modifier
                .padding(start = InsetCards.gap, bottom = InsetCards.gap)
                .width(if (collapsed) currentWidth.coerceAtLeast(0.dp) else maxOf(currentWidth, CollapsedSidebarWidth))
                .fillMaxHeight()
        ) {
            // Gives hysteresis. While collapsed, the threshold is 30 + 24 = 54 dp, so the full
            // content only appears once an expanding animation passes 54 dp. While expanded it is
            // 30 dp, so a drag down to 40 dp still shows the full panel.
            val threshold = CollapsedSidebarWidth + if (collapsed) CollapsedThresholdPadding else 0.dp
            if (currentWidth < threshold) {
                // The third button exists only when something is selected. Besides switching to
                // the Pipelines tab and expanding, it bumps the reset counter.
                CollapsedSidebar(
                    historyRun?.report?.events?.size,
                    {
                        onSidebarTabChange(SidebarTab.Pipelines)
                        onSidebarExpand()
                    },
                    {
                        onSidebarTabChange(SidebarTab.History)
                        onSidebarExpand()
                    },
                    if (selection == null) {
                        null
                    } else {
                        {
                            onSidebarTabChange(SidebarTab.Pipelines)
                            onSidebarExpand()
                            resetCounter += 1
                        }
                    },
                    {
                        // A non-null result from the export is shown as an error notification.
                        exportPipelines(device)?.let { AppNotifications.error("Export failed", it) }
                    },
                )
            } else {
                // The content is laid out at least at its stored width and anchored to the card's
                // end. The card then crops it during the animation instead of reflowing it.
                val modifier = Modifier
                    .wrapContentWidth(Alignment.End, unbounded = true)
                    .width(maxOf(sidebarWidth, currentWidth))
                // The Dictionary tab wins. History needs both a model and a run; without them, the
                // History tab falls back to PipelineSidebar.
                if (sidebarTab == SidebarTab.Dictionary) {
                    DictionaryPanel(sidebarTabs, pickedSlot, modifier)
                } else if (historyModel != null && historyRun != null && sidebarTab == SidebarTab.History) {
                    RunHistoryPanel(
                        historyModel,
                        historyRun,
                        sidebarTabs,
                        openLink,
                        selectedEvent?.id,
                        { selectedEventId = it.id },
                        modifier,
                    )
                } else {
                    PipelineSidebar(
                        device,
                        selection,
                        onSelect,
                        onRenameItem,
                        onSelectPipeline,
                        { onRun(RunTarget.Pipeline(it)) },
                        { onRun(RunTarget.Chain(it)) },
                        isPipelinePinned,
                        isChainPinned,
                        onTogglePipelinePin,
                        onToggleChainPin,
                        onCollapse,
                        sidebarTabs,
                        resetCounter,
                        { resetCounter = 0 },
                        sidebarQuery,
                        onSidebarQueryChange,
                        modifier = modifier,
                    )
                }
            }
        }
        // Marks the drag as active and returns its starting width. The width is raised to the rail
        // width, so a drag from a collapsed rail starts at 30 dp and not at an overshoot below it.
        val startResize: () -> Float = {
            resizing = true
            max(width.value, CollapsedSidebarWidth.value)
        }
        // Snaps with no animation so the card tracks the pointer, clamped to 0..MaxSidebarWidth.
        val onResize: suspend (Float) -> Unit = { newWidth ->
            width.snapTo(newWidth.coerceIn(0f, MaxSidebarWidth.value))
        }
        // If the default were 240 dp, releasing at 100 dp collapses the panel, while releasing at
        // 200 dp expands to 240 dp.
        val onResizeEnd: suspend (Float) -> Unit = { newWidth ->
            if (newWidth < ConductorChromeTokens.sidePanelWidth.value / 2) {
                // Dragged below half the default width: collapse the sidebar.
                width.animateTo(CollapsedSidebarWidth.value, sidePanelAnimationSpec)
                onCollapse()
            } else {
                // A kept width is never below the default, so a drag between half the default and
                // the default springs back up to it.
                val clamped = newWidth.coerceIn(ConductorChromeTokens.sidePanelWidth.value, MaxSidebarWidth.value)
                // The parent is told the new width and expansion before the animation. `resizing`
                // is cleared only after `animateTo` returns, so the effect these changes trigger
                // returns early and does not fight the release animation.
                onSidebarWidthChange(clamped.dp)
                onSidebarExpand()
                width.animateTo(clamped, sidePanelAnimationSpec)
            }
            resizing = false
        }
        SidebarResizeHandle(startResize, onResize, onResizeEnd)

        // The editor area takes all the spare height, and the console sits below it.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(end = InsetCards.gap)
            ) {
                // One config is shared by the host wrapper and the FlowEditor inside it.
                val editorConfig = FlowEditorConfig(
                    device,
                    liveMode,
                    onToggleLiveMode,
                    stepMode,
                    onToggleStepMode,
                    consoleExpanded,
                    profiles,
                )
                val host = LocalFlowEditorHost.current
                // Opening a flow from the list goes through the same selection callback as the
                // sidebar.
                val openFlow: (String) -> Unit = { onSelect(PipelineSelection.FlowRef(it)) }
                val callbacks = FlowListCallbacks(list, openFlow, onSelectSlot)
                FlowEditorHost(host, editorConfig, flowEditorContext) {
                    // A null selection also shows the flow editor, with no flow id.
                    when (selection) {
                        null, is PipelineSelection.FlowRef -> {
                            FlowEditor(
                                editorConfig,
                                (selection as? PipelineSelection.FlowRef)?.id,
                                callbacks,
                                true,
                                !host.isExternal,
                                flowEditorState,
                                flowEditorContext,
                            )
                        }
                        is PipelineSelection.PipelineRef -> {
                            val pipelineId = selection.id
                            // Each action is wrapped into an EditRequest or RunTarget for the
                            // selected pipeline.
                            PipelineDetails(
                                device,
                                pipelineId,
                                { onEdit(EditRequest.Item(it)) },
                                { id, step -> onEdit(EditRequest.PipelineStep(id, step)) },
                                onPipelineStepChange,
                                { onRun(RunTarget.Pipeline(selection.id)) },
                                isPipelinePinned(selection.id),
                                { onTogglePipelinePin(selection.id) },
                            )
                        }
                        is PipelineSelection.ChainRef -> {
                            val chainId = selection.id
                            // Opening a pipeline or a nested chain from a chain changes the
                            // selection, so the main area switches to that item.
                            ChainDetails(
                                device,
                                chainId,
                                { onSelect(PipelineSelection.PipelineRef(it)) },
                                { onSelect(PipelineSelection.ChainRef(it)) },
                                { onEdit(EditRequest.Item(it)) },
                                { onEdit(EditRequest.ChainStep(selection.id, it)) },
                                { onChainStepChange(selection.id, it) },
                                { onRun(RunTarget.Chain(selection.id)) },
                                isChainPinned(selection.id),
                                { onToggleChainPin(selection.id) },
                            )
                        }
                    }
                }
                // Drawn after the editor in the same Box, so the details card covers it.
                // `selectedEvent` is non-null only on the History tab and only when it came from
                // `historyRun`'s events, which is what makes the `!!` below hold.
                if (selectedEvent != null && historyModel != null) {
                    InsetCard(Modifier.fillMaxSize()) {
                        RunEventDetails(
                            historyModel,
                            selectedEvent,
                            historyRun!!.runId,
                            openLink,
                            { selectedEventId = null },
                        )
                    }
                }
            }

            // The three casts are exclusive, so at most one of these ids is non-null.
            val flowId = (selection as? PipelineSelection.FlowRef)?.id
            val pipelineId = (selection as? PipelineSelection.PipelineRef)?.id
            val chainId = (selection as? PipelineSelection.ChainRef)?.id

            // The record is made from the run's steps (their lines, the first failed step's message).
            // The snapshot's status and times override it. A blank snapshot message keeps the
            // steps' one, so an empty message never wipes an existing message.
            val pipelineRecord = pipelineId?.let { id ->
                device.pipelineRun(id)?.let { snapshot ->
                    val existing = snapshot.stepStates().values.let { steps -> BindingItem(RunState.IDLE, steps.firstOrNull { it.status() == RunState.FAILED }?.message().orEmpty(), steps.flatMap { it.outputLines() }) }
                    // A pipeline with no run snapshot yields a null record.
                    existing.copy(
                        status = snapshot.status(),
                        message = snapshot.message().ifBlank { existing.message() },
                        startedAt = snapshot.startedAt(),
                        finishedAt = snapshot.finishedAt(),
                    )
                }
            }

            // A chain record exists only when the device's current chain is the selected one;
            // otherwise the console gets null for a chain.
            val chainRecord = chainId?.let { id ->
                device.currentChain?.takeIf { it.id() == id }?.let { run ->
                    val lines = buildList {
                        // Builds the console lines slot by slot: a header and then that slot's
                        // output.
                        run.slots().forEachIndexed { index, ref ->
                            val key = SlotKeyFactory.chainSlotKey(index, ref)
                            // Resolves a display name from the ref's form. "flow::" refs look up a
                            // flow, plain names show "(inline)", and chain keys drop "chain::" to
                            // look up a chain. Anything else is a scenario. An unknown id falls
                            // back to the raw ref.
                            val stepName = when {
                                ref.startsWith("flow::") -> device.findFlow(ref.removePrefix("flow::"))?.name ?: ref
                                NameRules.isPlainName(ref) -> "(inline)"
                                NameRules.isChainKey(ref) -> device.findChain(ref.removePrefix("chain::"))?.name ?: ref
                                else -> device.findScenario(ref)?.name ?: ref
                            }
                            val slotLines = run.slotLogs()[key] ?: emptyList()
                            // The running slot has no stored output yet; show the live run's lines instead.
                            val liveLines = if (index == run.currentSlotIndex() && slotLines.isEmpty() && !NameRules.isChainKey(ref)) {
                                val activeRun = device.currentFlow
                                val targetId = if (ref.startsWith("flow::")) ref.removePrefix("flow::") else ref
                                if (activeRun != null && activeRun.scenarioId() == targetId) {
                                    activeRun.stepStates().values.flatMap { it.outputLines() }
                                } else {
                                    emptyList()
                                }
                            } else {
                                emptyList()
                            }
                            val slotOutput = slotLines + liveLines
                            // Skips slots with neither output nor a recorded state, so slots that
                            // have not been reached get no header.
                            if (slotOutput.isEmpty() && run.slotStates()[key] == null) return@forEachIndexed
                            // Slot numbers are one-based: index 1 prints "Slot 2".
                            add("\u2500\u2500 \u25b6 Slot ${index + 1}: $stepName \u2500\u2500")
                            addAll(slotOutput)
                        }
                    }
                    // Only for a failed chain. Names the first slot whose state is FAILED, or
                    // stays empty if no slot is marked.
                    val failure = if (run.status() == RunState.FAILED) {
                        run.slots().withIndex().firstOrNull { (index, ref) ->
                            run.slotStates()[SlotKeyFactory.chainSlotKey(index, ref)] == RunState.FAILED
                        }?.let { (index, ref) ->
                            val stepName = when {
                                ref.startsWith("flow::") -> device.findFlow(ref.removePrefix("flow::"))?.name ?: ref
                                NameRules.isPlainName(ref) -> "(inline)"
                                NameRules.isChainKey(ref) -> device.findChain(ref.removePrefix("chain::"))?.name ?: ref
                                else -> device.findScenario(ref)?.name ?: ref
                            }
                            "Failed at slot ${index + 1}: $stepName"
                        } ?: ""
                    } else {
                        ""
                    }
                    BindingItem(run.status(), failure, lines, null, run.startedAt(), run.finishedAt())
                }
            }

            // Tried in flow, pipeline, chain order. Since at most one id is set, this is in effect
            // the record of the selection's kind.
            val consoleRecord = flowId?.let { device.flowRuns[it] } ?: pipelineRecord ?: chainRecord
            // Null when the selection's id is not found in the matching lookup.
            val consoleTitle = flowId?.let { device.findFlow(it)?.name }
                ?: pipelineId?.let { device.findScenario(it)?.name }
                ?: chainId?.let { device.findChain(it)?.name }
            // Collected as state, so adding or removing the "network" plugin recomposes the
            // console.
            val hasNetworkPlugin = PluginRegistry.plugins.collectAsState().value.any { it.id == "network" }
            val triggers = device.triggers
            // Recomputed only when the triggers or the selected ids change. It is null for flows
            // and when nothing is selected.
            val triggerSummary = remember(triggers, flowId, pipelineId, chainId) {
                (pipelineId ?: chainId)
                    ?.takeIf { flowId == null }
                    ?.let { TriggerSummaries.of(device.triggers, it) }
            }
            RunConsole(
                consoleRecord,
                consoleTitle,
                consoleExpanded,
                onToggleConsole,
                {
                    // Routes the console action to the device command for the selection's kind;
                    // with no selection it does nothing.
                    if (flowId != null) {
                        device.commands.onUnit(flowId)
                    } else if (pipelineId != null) {
                        device.commands.onScenario(pipelineId)
                    } else if (chainId != null) {
                        device.commands.onChain(chainId)
                    }
                },
                { NetworkLogStore.clear() },
                consoleFilter,
                hasNetworkPlugin,
                Modifier.padding(end = InsetCards.gap, bottom = InsetCards.gap),
                triggerSummary,
            )
        }
    }
}

/**
 * Turns the handle's per-event deltas into an absolute width that starts from the panel's width
 * when the drag begins.
 */
@Composable
private fun SidebarResizeHandle(
    currentWidth: () -> Float,
    onResize: suspend (Float) -> Unit,
    onResizeEnd: suspend (Float) -> Unit,
) {
    // Running width of the current drag, valid only while `dragging` is true.
    var dragWidth by remember { mutableStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The third callback clears the drag flag. The fourth calls `onResizeEnd` only if a drag is
    // still marked active.
    GapResizeHandle(
        Orientation.Horizontal,
        { delta: Dp ->
            // The first drag event starts from the sidebar's current width.
            if (!dragging) {
                dragging = true
                // Calling `currentWidth` here also sets the panel's `resizing` flag, so the width
                // effect stops interfering from the first delta onward.
                dragWidth = currentWidth()
            }
            dragWidth += delta.value
            // Captured in a val so each launched coroutine snaps to this event's width and not a
            // later one.
            val newWidth = dragWidth
            // Each delta launches its own snap in the handle's scope.
            scope.launch { onResize(newWidth) }
        },
        Modifier,
        { dragging = false },
        {
            if (dragging) {
                onResizeEnd(dragWidth)
            }
        },
    )
}
