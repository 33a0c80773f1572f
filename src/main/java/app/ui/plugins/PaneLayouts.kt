/*
 * Lays out an editor row with a primary pane on the left and, when a split flow is selected, a
 * resizable right pane showing that flow's tab strip and renderer. createPaneState adapts a
 * TabsState into an EditorSplit, which reaches composables through a composition local whose
 * fallback is an unsplit, no-op split. PaneLayout keeps the split ratio in local state, clamps it
 * through clampSplitFraction on every composition and every drag of the gap handle, and reports
 * which side was pressed through onFocusPane. Both panes get ghost-tab gesture handlers and
 * borders from rememberGhostTab, and the drag overlay is drawn over the row using the root's
 * window position.
 */
package app.ui.plugins

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.GapResizeHandle
import ge.devtool.app.ui.chrome.InsetCards
import kotlin.math.min

/**
 * Fallback when nothing is provided: no selected flow, so PaneLayout shows only the primary pane,
 * and every callback does nothing.
 */
private val DefaultPaneState = EditorSplit(
    flowId = null,
    tabs = PaneTabs(
        ids = listOf(),
        onClick = {},
        onClose = {},
    ),
    focusedRight = false,
    onFocusPane = {},
    onMoveTab = { _, _ -> },
)
private val LocalPaneState = compositionLocalOf { DefaultPaneState }
/**
 * Minimum pane widths used by clampSplitFraction; each is capped at half the row when the row is
 * narrower than twice the minimum.
 */
private val LeftPaneMinWidth = 420.dp
private val RightPaneMinWidth = 240.dp

/**
 * The split's selected item becomes flowId and its items become the right pane's tabs; a reorder
 * goes to the split's own list when onRight is true and to the project tab list otherwise.
 */
internal fun createPaneState(projectTabsState: TabsState): EditorSplit {
    return EditorSplit(
        flowId = projectTabsState.split.selected,
        tabs = PaneTabs(
            ids = projectTabsState.split.items,
            onClick = projectTabsState.split::previewTab,
            onClose = projectTabsState.split::remove,
        ),
        focusedRight = projectTabsState.split.focused,
        onFocusPane = projectTabsState::setSplitFocused,
        onMoveTab = projectTabsState::moveTabToPane,
        onReorderTab = { id, index, onRight ->
            if (onRight) projectTabsState.split.moveTab(id, index) else projectTabsState.moveTab(
                id,
                index
            )
        },
    )
}

/**
 * Public handle on the private local, so callers can read it with current or provide their own
 * EditorSplit.
 */
val localEditorSplit: ProvidableCompositionLocal<EditorSplit>
    get() = LocalPaneState

// Holds the value in composition state and resyncs it with the holder after every composition.
@Composable
private fun rememberSyncedValue(
    value: Any?,
    editable: Boolean,
): Any? {
    // The holder is created once and keeps its saved value across recompositions; synced is the
    // observable copy that composition reads.
    val holder = remember { SavedValueHolder(value) }
    var synced by remember { mutableStateOf(holder.savedValue) }
    // SideEffect runs after each successful composition, so a call returns what the holder saved
    // after the previous one; writing a changed value to synced schedules another recomposition
    // that returns the new value.
    SideEffect {
        holder.setValue(value, editable)
        synced = holder.savedValue
    }
    return synced
}

@Composable
fun PaneTabStrip(
    pane: EditorPaneState,
    flowId: String?,
    paneState: PaneTabs,
    focusedRight: Boolean,
    trailing: Boolean,
    overlay: Any?,
    value: Any?,
    modifier: Modifier = Modifier,
) {
    val model = pane.model
    // Null when there is no split flow or the model no longer finds it.
    val stored = flowId?.let { model.findFlow(it) }
    val codeValue = rememberSyncedValue(value = value, editable = trailing)
    // mapNotNull drops ids the model can't resolve, so the strip can show fewer tabs than ids
    // holds.
    val tabs = paneState.ids.mapNotNull { tabId ->
        model.findFlow(tabId)?.let {
            TabItem(
                id = it.id,
                label = "" + it.name + ".ds",
                active = it.id == flowId,
            )
        }
    }
    // Without a flow the renderer gets IDLE, no badge and callbacks that only no-op focus and
    // close.
    val state = flowId?.let { model.runState(it) } ?: RunState.IDLE
    val badge = flowId?.let { model.bindings[it] }
    // The tab title falls back to the raw flow id when the flow is not found.
    val callbacks = flowId?.let { tabCallbacks(model, it, stored?.name ?: it) }
        ?: TabCallbacks(
            onFocus = { },
            onClose = { },
        )

    PaneRenderer(
        file = stored,
        model = model,
        state = state,
        badge = badge,
        callbacks = callbacks,
        onContentChange = { content ->
            flowId?.let { model.commands.restoreVersion(it, content) }
        },
        canGoBack = focusedRight && pane.canGoBack,
        onBack = pane.onBack,
        canGoForward = focusedRight && pane.canGoForward,
        onForward = pane.onForward,
        selectedDevice = model.selectedDevice,
        devices = model.devices,
        isScanning = DeviceStore.state().value.toggling.isNotEmpty(),
        onRefreshDevices = { DeviceStore.refresh() },
        onSelectDevice = { device: ConnectedDevice -> model.commands.joinDevice(device) },
        compact = pane.compact,
        warnings = pane.profiles,
        extras = model.summary,
        report = model.report,
        inspector = model.rows,
        onJumpToLine = flowId?.let { id -> { line: Int -> model.commands.openDetail(id, line) } },
        overlay = overlay,
        value = codeValue,
        tabs = tabs,
        onTabClick = paneState.onClick,
        onTabClose = paneState.onClose,
        modifier = modifier,
    )
}

private fun tabCallbacks(
    model: DeviceState,
    flowId: String,
    title: String,
): TabCallbacks {
    // Every lambda captures flowId, so the actions stay bound to this tab; options is looked up
    // once per call and can be null.
    return TabCallbacks(
        onFocus = { model.commands.selectUnit(flowId) },
        onClose = { model.commands.onClose(flowId) },
        onSave = { model.commands.saveAll() },
        onDuplicate = { model.commands.copyUnit(flowId) },
        onDelete = { model.commands.removeUnit(flowId) },
        settings = model.settings,
        onNewFlow = model.commands.onNewFlow,
        onOpenFlow = model.commands.onOpenFlow,
        onExport = { model.commands.createFromFile(flowId, title, null) },
        onReveal = { model.commands.onReveal(flowId) },
        options = model.options[flowId],
        onRename = model.commands.renameUnit,
        onOptionsChange = { options -> model.commands.onOptionsChange(options, title) },
    )
}

@Composable
fun PaneLayout(
    paneState: EditorSplit,
    pane: EditorPaneState,
    value: Any?,
    content: @Composable () -> Unit,
) {
    val flowId = paneState.flowId
    // The split starts at half and is held only in remember, so it resets when PaneLayout leaves
    // composition.
    var ratio by remember { mutableFloatStateOf(0.5f) }
    val ghostTabs = rememberGhostTab(paneState) { id -> pane.model.findFlow(id)?.displayName ?: id }
    // Updated on each global positioning so the ghost overlay can place itself in window
    // coordinates.
    var rootInWindow by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates -> rootInWindow = coordinates.positionInWindow() },
    ) {
        // The gap is removed before splitting, so the fraction covers only the two panes.
        val totalWidth = maxWidth - InsetCards.gap
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Clamping here pulls a stored ratio back into range when the window shrinks; for
            // example 0.7 on a 600dp row becomes 0.6, giving a 360dp left pane.
            val leftFraction = clampSplitFraction(value = ratio, totalWidth = totalWidth)
            val primaryPaneModifier = if (flowId == null) {
                // With no split the primary pane fills the whole row.
                Modifier.weight(1f)
            } else {
                Modifier.width(totalWidth * leftFraction)
            }

            Box(
                modifier = primaryPaneModifier
                    .fillMaxHeight()
                    .onPressDetect {
                        // Pressing anywhere in the left pane reports focus as not on the right.
                        paneState.onFocusPane(false)
                    }
                    .ghostBorder(ghostTabs, false),
                contentAlignment = Alignment.TopStart,
            ) {
                // Content in the left pane gets the start-side gesture handlers, so tab drags
                // begin from this side.
                CompositionLocalProvider(
                    LocalGhostTabPane provides ghostTabs.startGestures,
                ) {
                    content()
                }
            }
            if (flowId != null) {
                GapResizeHandle(
                    orientation = Orientation.Horizontal,
                    onDelta = { delta: Dp ->
                        ratio = clampSplitFraction(ratio + (delta.value / totalWidth.value), totalWidth)
                    },
                )
                CompositionLocalProvider(LocalGhostTabPane provides ghostTabs.endGestures) {
                    // The right pane takes whatever width is left after the left pane and the
                    // handle.
                    PaneTabStrip(
                        pane = pane,
                        flowId = flowId,
                        paneState = paneState.tabs,
                        focusedRight = paneState.focusedRight,
                        trailing = false,
                        overlay = null,
                        value = value,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .onPressDetect {
                                paneState.onFocusPane(true)
                            }
                            .ghostBorder(ghostTabs, true),
                    )
                }
            }
        }
        // Placed after the Row so it is drawn over both panes.
        TabGhostOverlay(ghostTabs, rootInWindow)
    }
}

@Composable
private fun Modifier.onPressDetect(
    onPress: () -> Unit,
): Modifier {
    // pointerInput(Unit) never restarts, so the latest onPress is read through updated state
    // instead of the captured one.
    val latestOnPress by rememberUpdatedState(onPress)
    return pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees a press before children handle it, and nothing is
                // consumed, so focus changes even when a child uses the click.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press) {
                    latestOnPress()
                }
            }
        }
    }
}

// Keeps each pane at least its minimum width, but never claims more than half of the row for it.
fun clampSplitFraction(
    value: Float,
    totalWidth: Dp,
): Float {
    // A zero or negative width would make the divisions below meaningless, so the default half is
    // returned.
    if (totalWidth <= 0.dp) return 0.5f
    // On a 1000dp row the minimums are 0.42 and 0.24, allowing 0.42 to 0.76; on a 400dp row both
    // cap at 0.5, so every value becomes 0.5.
    val leftMinFraction = min(0.5f, LeftPaneMinWidth / totalWidth)
    val rightMinFraction = min(0.5f, RightPaneMinWidth / totalWidth)
    return value.coerceIn(leftMinFraction, 1f - rightMinFraction)
}
