/*
 * Holds the Compose-observable state of a tabbed flow workspace: current screen, open flow tabs,
 * selection, a split pane and panel layout, restored from a TabsSnapshot and written back by
 * toSnapshot. Tabs are flow id strings, and the selection is a PipelineSelection whose FlowRef
 * form marks the active tab. When the split can commit, tab operations are routed to it and the
 * tab list is left unchanged. previewTab records a pending swap that openTab later applies.
 * syncTabs, ensureSelection and autoSelectFirst reconcile the state with a DeviceState.
 */
package app.ui.plugins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

@Stable
class TabsState(snapshot: TabsSnapshot, editable: Boolean) {
    /**
     * Only the Flows key is recognized; any other stored key, including a plugin key, restores as
     * Home.
     */
    var screen by mutableStateOf(if (snapshot.screen == Screen.Flows.key) Screen.Flows else Screen.Home)

    var selection by mutableStateOf(snapshot.selection?.let { SourceRefCodecKt.parseRef(it) })

    var tabs by mutableStateOf(snapshot.tabs)

    var panelExpanded by mutableStateOf(snapshot.panelExpanded)

    var asideVisible by mutableStateOf(snapshot.asideVisible)

    /**
     * The console flag is persisted in the snapshot's loading field, and toSnapshot writes it back
     * there.
     */
    var consoleExpanded by mutableStateOf(snapshot.loading)

    /**
     * Works as a one-shot flag: autoSelectFirst clears it once the device reports at least one
     * unit.
     */
    var preview by mutableStateOf(editable)

    var queryTarget by mutableStateOf<String?>(null)

    var navCollapsed by mutableStateOf(false)

    var bottomPanelHeightDp by mutableStateOf(
        Dp(snapshot.bottomPanelHeight)
            .coerceIn(ConductorChromeTokens.minPanelHeight, getHandleSize())
    )

    var columnMode by mutableStateOf(ExecutionMode.DEFAULT)

    /**
     * Only a FlowRef counts as an active tab; chain or pipeline selections give null.
     */
    private val activeSelectedId get() = (selection as? PipelineSelection.FlowRef)?.id

    /**
     * Set by previewTab, applied and cleared by openTab, and also discarded when a tab is moved
     * back out of the split.
     */
    private var previewSwap: PreviewSwap? = null

    val split = ListSelectionState()

    fun toggleSplit() {
        // The split's items become open tabs; without any, the active tab goes into the split
        if (split.hasSelected) {
            val selected = split.takeSelection()
            // Ids already open are skipped so no tab appears twice; the selection changes only if
            // nothing was selected.
            val newTabs = selected.filter { it !in tabs }
            tabs = tabs + newTabs
            if (selection == null) {
                selection = selected.firstOrNull()?.let { PipelineSelection.FlowRef(it) }
            }
            return
        }

        // Falls back to the first tab when no flow is active; with no tabs at all nothing happens.
        val activeId = activeSelectedId ?: tabs.firstOrNull() ?: return
        // The last remaining tab stays open even though it is also put into the split.
        if (tabs.size > 1) removeTab(activeId)
        split.selectOnly(activeId)
    }

    fun moveTabToPane(id: String, toSplit: Boolean) {
        if (!split.hasSelected) return

        if (toSplit) {
            split.add(id)
            removeTab(id)
            // If moving closed the last tab and nothing is selected, the split's items are
            // reopened so the view is not left empty.
            if (tabs.isEmpty() && selection == null) toggleSplit()
        } else {
            split.remove(id)
            // Moving out of the split reopens the id as a tab if needed, drops any pending preview
            // swap, selects it and unfocuses the split.
            if (id !in tabs) tabs = tabs + id
            previewSwap = null
            selection = PipelineSelection.FlowRef(id)
            split.setFocus(false)
        }
    }

    fun moveTab(id: String, toIndex: Int) {
        tabs = moveItem(tabs, id, toIndex)
    }

    fun setSplitFocused(focused: Boolean) { split.setFocus(focused) }

    fun previewTab(id: String) {
        if (split.canCommit) {
            split.previewTab(id)
            return
        }
        // The planner gets the current tabs, the active id and the new id, and returns the new tab
        // list plus the swap to remember.
        val result = SwapPlanner.planSwap(tabs, activeSelectedId, id)
        tabs = result.tabs
        previewSwap = result.swap
        selection = PipelineSelection.FlowRef(id)
    }

    fun openTab(id: String) {
        if (split.canCommit) {
            split.openTab(id)
            return
        }
        tabs = SwapPlanner.applySwap(tabs, previewSwap, id)
        previewSwap = null
        selection = PipelineSelection.FlowRef(id)
    }

    fun removeTab(id: String) {
        val index = tabs.indexOf(id)
        if (index < 0) return
        // Example: with tabs [a, b, c] and b active, removing b selects c; removing an active c
        // selects b; removing the only tab clears the selection.
        val next = tabs.toMutableList().apply { removeAt(index) }
        tabs = next
        if (activeSelectedId == id) {
            selection = (next.getOrNull(index) ?: next.getOrNull(index - 1))
                ?.let { PipelineSelection.FlowRef(it) }
        }
    }

    fun closeActiveTab() {
        if (split.canCommit) {
            // In commit mode, the split's item is removed instead of a tab.
            split.selected?.let { split.remove(it) }
            return
        }
        val id = activeSelectedId ?: return
        // A selected flow that is not open as a tab is left alone.
        if (tabs.contains(id)) removeTab(id)
    }

    fun selectTarget(target: PipelineSelection) {
        when (target) {
            is PipelineSelection.FlowRef -> previewTab(target.id)
            else -> selection = target
        }
    }

    fun showTarget(target: PipelineSelection) {
        selection = target
        screen = Screen.Flows
    }

    fun openTargetFresh(target: PipelineSelection) {
        selectTarget(target)
        screen = Screen.Flows
        columnMode = ExecutionMode.DEFAULT
        navCollapsed = false
        busy = true
    }

    fun selectScreen(screen: Screen) {
        // Choosing Flows again toggles the collapsed flag, while switching to Flows always clears it.
        if (screen.key == this.screen.key && screen is Screen.Flows) {
            navCollapsed = !navCollapsed
        } else {
            this.screen = screen
            if (screen is Screen.Flows) navCollapsed = false
        }
    }

    fun showChanges() {
        columnMode = ExecutionMode.ALTERNATE
        screen = Screen.Flows
    }

    fun openConsole() {
        consoleExpanded = true
        screen = Screen.Flows
    }

    fun syncTabs(device: DeviceState) {
        val validIds = device.units.map { it.id }.toSet()
        val stableTabs = tabs.filter { it in validIds }
        // The list is reassigned only when something was dropped, which avoids a state write when
        // all tabs are still valid.
        if (stableTabs.size != tabs.size) tabs = stableTabs
        split.retainAll(validIds)
    }

    fun ensureSelection(device: DeviceState) {
        val current = selection ?: return
        val stillExists = when (current) {
            is PipelineSelection.FlowRef -> device.findFlow(current.id) != null
            is PipelineSelection.ChainRef -> device.findChain(current.id) != null
            is PipelineSelection.PipelineRef -> device.findScenario(current.id) != null
        }
        if (!stillExists) {
            // The replacement is the first open tab that still resolves to a flow, or null if none
            // does.
            selection = tabs
                .firstOrNull { device.findFlow(it) != null }
                ?.let { PipelineSelection.FlowRef(it) }
        }
    }

    fun autoSelectFirst(device: DeviceState) {
        if (!preview) return
        val first = device.units.firstOrNull() ?: return
        if (selection == null) previewTab(first.id)
        // Cleared even when a selection already existed; it stays set only while the device has no
        // units.
        preview = false
    }

    fun resolveTitle(device: DeviceState): Pair<String?, String?> {
        val queriedTarget = queryTarget?.let { target ->
            device.folders.firstOrNull { it.id == target }
        }
        // A queried folder takes priority and yields its id and name in place of a path and title.
        if (queriedTarget != null) return queriedTarget.id to queriedTarget.name

        return when (val current = selection) {
            is PipelineSelection.FlowRef ->
                device.findFlow(current.id)?.let { it.parentPath to it.name } ?: (null to null)
            is PipelineSelection.ChainRef ->
                device.findChain(current.id)?.let { null to it.name } ?: (null to null)
            is PipelineSelection.PipelineRef ->
                device.findScenario(current.id)?.let { null to it.name } ?: (null to null)
            null -> null to null
        }
    }

    fun toSnapshot(snapshot: TabsSnapshot): TabsSnapshot {
        return snapshot.copy(
            screen = screen.key,
            tabs = (tabs + split.items).distinct(),
            selection = selection?.let { SourceRefCodecKt.formatRef(it) },
            panelExpanded = panelExpanded,
            asideVisible = asideVisible,
            loading = consoleExpanded,
        )
    }

    var busy by mutableStateOf(false)
}
