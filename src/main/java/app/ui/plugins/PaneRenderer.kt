/*
 * Draws one editor pane from state its caller owns; every action is reported through the lambdas
 * and `TabCallbacks` it receives. Top to bottom it stacks a tab strip, a header row, an optional
 * banner, then either an empty-state prompt or the editor with an action row and the `Inspector`
 * summary. Tab dragging works only when `LocalGhostTabPane` supplies handlers: `TabStrip` records
 * each tab's window position and width, reports pointer positions while dragging, and on release
 * turns the horizontal distance into a reorder. The helper composables keep only their own
 * open/closed flags in remembered state.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.AppProfile
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId

/**
 * One editor pane: its tab strip (tabs drag through [LocalGhostTabPane]), a header with history
 * navigation, the flow's run state and device, the flow's text, and an inspector with the
 * parameter profile, translations and the flow's rows. Without a [file] it offers to create or
 * open a flow.
 */
@Composable
fun PaneRenderer(
    file: FileSnapshot?,
    model: DeviceState,
    state: RunState,
    badge: String?,
    callbacks: TabCallbacks,
    onContentChange: (String) -> Unit,
    canGoBack: Boolean,
    onBack: () -> Unit,
    canGoForward: Boolean,
    onForward: () -> Unit,
    selectedDevice: ConnectedDevice?,
    devices: List<ConnectedDevice>,
    isScanning: Boolean,
    onRefreshDevices: () -> Unit,
    onSelectDevice: (ConnectedDevice) -> Unit,
    compact: Boolean,
    warnings: List<AppProfile>,
    extras: SummaryState?,
    report: ReportState?,
    inspector: Map<String, List<String>>,
    onJumpToLine: ((Int) -> Unit)?,
    overlay: Any?,
    value: Any?,
    tabs: List<TabItem>,
    onTabClick: (String) -> Unit,
    onTabClose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    InsetCard(modifier.uiId("editor.pane")) {
        Column(Modifier.fillMaxSize()) {
            TabStrip(tabs, onTabClick, onTabClose)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GhostActionButton("‹ Back", enabled = canGoBack, onClick = onBack)
                GhostActionButton("Forward ›", enabled = canGoForward, onClick = onForward)
                // The title takes all spare width, which pushes the badge, the run pill and the
                // device choice to the right end of the row.
                Text(file?.displayName ?: "No flow", Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                if (badge != null) Pill(badge, PillTone.Indigo)
                // The pill text is the enum name in lower case, so `RUNNING` shows as "running",
                // coloured by `runTone`.
                Pill(state.name.lowercase(), runTone(state))
                DeviceChoice(selectedDevice, devices, isScanning, onRefreshDevices, onSelectDevice)
            }
            // `overlay` is untyped; only a `String` is shown, as a full-width banner, and any
            // other value is ignored here.
            if (overlay is String) {
                Text(overlay, Modifier.fillMaxWidth().background(ConductorChromeTokens.accentBg).padding(8.dp), color = ConductorChromeTokens.text, fontSize = 12.sp)
            }
            // With no file there is no editor or inspector. Each prompt button appears only when
            // its callback is non-null, so with neither callback only the hint text shows.
            if (file == null) {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Open a flow from the project, or start a new one.", color = ConductorChromeTokens.textDim, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        callbacks.onNewFlow?.let { GhostActionButton("New flow", onClick = it) }
                        callbacks.onOpenFlow?.let { GhostActionButton("Open flow", onClick = it) }
                    }
                }
            } else {
                // The main pane's editor; an edit takes this pane's focus and goes through [onContentChange].
                val editing = model.copy(commands = model.commands.copy(restoreVersion = { _, text -> callbacks.onFocus(); onContentChange(text) }))
                // Weight 1 gives the editor all the height left after the header, banner and
                // action row.
                Box(Modifier.weight(1f)) {
                    // The last `FlowListCallbacks` lambda converts the reported value with `toInt`
                    // and adds one before `onJumpToLine`, so a reported 4 jumps to 5. With a null
                    // `onJumpToLine` the call does nothing. The flag after `false` is true only
                    // when `LocalFlowEditorHost` is not external.
                    FlowEditor(FlowEditorConfig(editing, false, {}, false, {}, false, warnings), file.id, FlowListCallbacks(emptyList(), {}) { onJumpToLine?.invoke(it.toInt() + 1) }, false, !LocalFlowEditorHost.current.isExternal, value, null)
                }
                // Each button appears only when its callback is set; Close is always present
                // because `onClose` is not optional.
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    callbacks.onSave?.let { GhostActionButton("Save", onClick = it) }
                    callbacks.onDuplicate?.let { GhostActionButton("Duplicate", onClick = it) }
                    callbacks.onExport?.let { GhostActionButton("Export", onClick = it) }
                    callbacks.onReveal?.let { GhostActionButton("Reveal", onClick = it) }
                    // The rename callback gets this file's id together with the name typed in the
                    // dialog.
                    callbacks.onRename?.let { rename -> RenameButton(file) { rename(file.id, it) } }
                    callbacks.onDelete?.let { GhostActionButton("Delete", onClick = it) }
                    GhostActionButton("Close", onClick = callbacks.onClose)
                }
                // In compact mode the inspector summary is dropped entirely; nothing else changes.
                if (!compact) {
                    Inspector(file, report, extras, inspector, warnings, callbacks.options)
                }
            }
        }
    }
}

/** Rename, asking for the flow's new name. */
@Composable
private fun RenameButton(file: FileSnapshot, onRename: (String) -> Unit) {
    // Confirming calls `onRename` first and then closes the dialog; cancelling only closes it.
    var asking by remember { mutableStateOf(false) }
    GhostActionButton("Rename") { asking = true }
    if (asking) RenameDialog(file.name, { onRename(it); asking = false }, { asking = false })
}

/**
 * `when` is an expression over the enum, so it must be exhaustive; a new `RunState` value will not
 * compile until it gets a tone here.
 */
@Composable
private fun runTone(state: RunState): PillTone = when (state) {
    RunState.RUNNING -> PillTone.Indigo
    RunState.PASSED -> PillTone.Pass
    RunState.FAILED -> PillTone.Fail
    RunState.BLOCKED -> PillTone.Warn
    RunState.IDLE -> PillTone.Neutral
}

/** The tabs; each drags to the other pane or to a new place through the pane's gesture handlers. */
@Composable
internal fun TabStrip(tabs: List<TabItem>, onTabClick: (String) -> Unit, onTabClose: (String) -> Unit) {
    // With no handlers provided, tabs can only be clicked and closed; no drag modifier is
    // attached.
    val gestures = LocalGhostTabPane.current
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        tabs.forEachIndexed { index, tab ->
            var origin by remember { mutableStateOf(Offset.Zero) }
            // Starts at 1 and is clamped to at least 1 on each layout, so `moved / width` never
            // divides by zero.
            var width by remember { mutableStateOf(1f) }
            // `pointerInput` restarts only when the tab id or handlers change. Reading the index
            // through `rememberUpdatedState` lets a running drag handler see the tab's current
            // place after earlier reorders.
            val currentIndex by rememberUpdatedState(index)
            val shape = RoundedCornerShape(6.dp)
            Row(
                Modifier
                    .uiId("editor.tab.${tab.id}")
                    .onGloballyPositioned { origin = it.boundsInWindow().topLeft; width = it.size.width.toFloat().coerceAtLeast(1f) }
                    .clip(shape)
                    .background(if (tab.active) ConductorChromeTokens.bg3 else ConductorChromeTokens.bg2)
                    .clickable { onTabClick(tab.id) }
                    .then(
                        if (gestures == null) Modifier else Modifier.pointerInput(tab.id, gestures) {
                            // `pointer` is the drag position in window coordinates: the tab's
                            // window top-left plus the touch offset, plus each delta. `moved` sums
                            // only horizontal deltas.
                            var pointer = Offset.Zero
                            var moved = 0f
                            // `onDragStart` doubles as the position update: it is called at start
                            // and on every move, and with null at end or cancel to clear the drag.
                            // On release `onTap` gets the final position before any reorder.
                            // Example with width 100: at index 1, moved 250 gives steps 2 and a
                            // drop at 1+2+1 = 4. Moved −150 gives −1 (`toInt` truncates toward
                            // zero) and a drop at 0. Moved 90 gives 0, so there is no drop. Moved
                            // −300 gives −2, clamped to 0.
                            detectDragGestures(
                                onDragStart = { start -> pointer = origin + start; moved = 0f; gestures.onDragStart(tab.id, pointer) },
                                onDrag = { change, drag ->
                                    change.consume()
                                    pointer += drag
                                    moved += drag.x
                                    gestures.onDragStart(tab.id, pointer)
                                },
                                onDragEnd = {
                                    gestures.onTap(tab.id, pointer)
                                    // Within the strip, a drag of a tab's width or more moves it that many places;
                                    // the drop position is a boundary, so a move right lands one further.
                                    val steps = (moved / width).toInt()
                                    if (steps != 0) gestures.onDrop(tab.id, (currentIndex + steps + if (steps > 0) 1 else 0).coerceAtLeast(0))
                                    gestures.onDragStart(tab.id, null)
                                },
                                onDragCancel = { gestures.onDragStart(tab.id, null) },
                            )
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(tab.label, color = if (tab.active) ConductorChromeTokens.text else ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1)
                // The close mark has its own click target, separate from the tab's click that
                // selects it.
                Text("×", Modifier.clickable { onTabClose(tab.id) }, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** The device in use with a menu of the others and a refresh button. */
@Composable
private fun DeviceChoice(
    selected: ConnectedDevice?,
    devices: List<ConnectedDevice>,
    isScanning: Boolean,
    onRefresh: () -> Unit,
    onSelect: (ConnectedDevice) -> Unit,
) {
    // Clicking the device name toggles the list. Picking an entry closes the list before reporting
    // the choice.
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            selected?.displayName ?: "No device",
            Modifier.clip(RoundedCornerShape(6.dp)).clickable { open = !open }.padding(horizontal = 6.dp, vertical = 3.dp),
            color = if (selected != null) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
            fontSize = 12.sp,
        )
        if (open) {
            Column(Modifier.padding(top = 24.dp).background(ConductorChromeTokens.bg2)) {
                // An empty device list opens an empty menu; only Refresh can change that.
                devices.forEach { device ->
                    Text(
                        device.displayName,
                        Modifier.clickable { open = false; onSelect(device) }.padding(8.dp),
                        color = ConductorChromeTokens.text,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
    // Refresh is disabled while a scan runs, and its label says so.
    GhostActionButton(if (isScanning) "Scanning…" else "Refresh", enabled = !isScanning, onClick = onRefresh)
}

/** The parameter profile in use, the translations, the flow's rows, the apps and the flow's options. */
@Composable
internal fun Inspector(
    file: FileSnapshot,
    report: ReportState?,
    translations: SummaryState?,
    rows: Map<String, List<String>>,
    apps: List<AppProfile>,
    options: List<String>?,
) {
    Column(Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Shared renderer for one dimmed, single-line "label: text" row.
        val line = @Composable { label: String, text: String ->
            Text("$label: $text", color = ConductorChromeTokens.textDim, fontSize = 11.5.sp, maxLines = 1)
        }
        // Each line appears only when it has content: a profile, a non-empty translation language,
        // rows for this file's id, any apps, or non-empty options. Example: a profile named
        // Default with 3 values reads "Profile: Default (3 values)".
        report?.let { line("Profile", "${it.name} (${it.values.size} values)") }
        translations?.takeIf { it.language.isNotEmpty() }?.let { line("Translations", "${it.language} (${it.strings.size})") }
        rows[file.id]?.takeIf { it.isNotEmpty() }?.let { line("Rows", it.joinToString(", ")) }
        if (apps.isNotEmpty()) line("Apps", apps.joinToString(", ") { it.name })
        options?.takeIf { it.isNotEmpty() }?.let { line("Options", it.joinToString(", ")) }
    }
}
