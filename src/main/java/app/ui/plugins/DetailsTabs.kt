/*
 * Implements a keyboard-driven command palette in a dialog. Each recomposition rebuilds the full
 * entry list from the menu items and the DeviceState, filters it by the query and draws what is
 * left. The highlighted index points into that filtered list. Key handling sits on the outer
 * column and sees key events before the search field does, so arrows and Enter work while typing.
 * Every pick runs the entry's own action and then closes the palette.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.SearchInput
import ge.devtool.app.ui.chrome.uiId

/**
 * The command palette: one search over the menu's commands ([items]), the project's flows,
 * scenarios and chains, and the devices. Picking an entry (click, or Enter on the highlighted
 * one; arrows move the highlight, Esc closes) carries it out and closes the palette through [onDismiss].
 */
@Composable
fun DetailsTabs(
    state: DeviceState,
    onDismiss: () -> Unit,
    onOpenFlow: (String) -> Unit,
    onOpenScenario: (String) -> Unit,
    onOpenChain: (String) -> Unit,
    onPickDevice: (String) -> Unit,
    items: List<MenuItem>,
) {
    // The query and the highlight survive recompositions but start fresh each time the palette
    // enters the composition.
    var query by remember { mutableStateOf("") }
    var highlighted by remember { mutableIntStateOf(0) }
    // The list is rebuilt on every recomposition, so flows or devices added to state appear while
    // the palette is open.
    val entries = paletteEntries(state, items, onOpenFlow, onOpenScenario, onOpenChain, onPickDevice)
        .filter { it.matches(query) }
    // Clicks and Enter both go through here, so each pick runs the entry first and then closes the
    // palette.
    val pick = { entry: PaletteEntry ->
        entry.run()
        onDismiss()
    }
    Dialog(onDismissRequest = onDismiss) {
        val focus = remember { FocusRequester() }
        // Requests focus once when the dialog opens, so typing goes straight into the search
        // field.
        LaunchedEffect(focus) { focus.requestFocus() }
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        Column(
            Modifier.uiId("palette").width(560.dp).clip(shape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events get this far. Returning true consumes the key so the
                    // search field never sees it, and false lets it through for typing.
                    when (event.key) {
                        // The highlight is clamped at the last index, so with 3 entries Down from
                        // 2 stays at 2. With no entries lastIndex is -1, so Down sets -1 and Enter
                        // then finds nothing until the query changes.
                        Key.DirectionDown -> { highlighted = (highlighted + 1).coerceAtMost(entries.lastIndex); true }
                        // The highlight is clamped at 0, so Up on the first entry leaves it there.
                        Key.DirectionUp -> { highlighted = (highlighted - 1).coerceAtLeast(0); true }
                        // getOrNull makes Enter do nothing when the filter left no entries or the
                        // highlight is out of range. The key is consumed either way.
                        Key.Enter -> { entries.getOrNull(highlighted)?.let(pick); true }
                        else -> false
                    }
                },
        ) {
            // Every query change resets the highlight to the first entry, because the filtered
            // list and its indices change with the query.
            SearchInput(
                query,
                { query = it; highlighted = 0 },
                Modifier.fillMaxWidth().padding(12.dp).focusRequester(focus),
                placeholder = "Type a command, flow, scenario, chain or device",
            )
            HDivider()
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
                // The empty note quotes the query exactly as typed, spaces included.
                if (entries.isEmpty()) {
                    Text(
                        "Nothing matches \"$query\".",
                        color = ConductorChromeTokens.textMuted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
                entries.forEachIndexed { index, entry ->
                    PaletteRow(entry, index == highlighted) { pick(entry) }
                }
            }
        }
    }
}

/** One palette entry: what it shows, what kind of thing it is, a note at its end (shortcut, folder, picked), and what picking it does. */
private class PaletteEntry(val label: String, val kind: String, val note: String?, val run: () -> Unit) {
    /** Every word of [query] is somewhere in the label or the kind, case aside. */
    fun matches(query: String): Boolean =
        query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .all { label.contains(it, ignoreCase = true) || kind.contains(it, ignoreCase = true) }
}

/** Commands first, then flows, scenarios, chains and devices, each in the project's order. */
private fun paletteEntries(
    state: DeviceState,
    items: List<MenuItem>,
    onOpenFlow: (String) -> Unit,
    onOpenScenario: (String) -> Unit,
    onOpenChain: (String) -> Unit,
    onPickDevice: (String) -> Unit,
): List<PaletteEntry> =
    items.map { PaletteEntry(it.label, "Command", it.shortcut, it.action) } +
        state.units.map { flow -> PaletteEntry(flow.displayName, "Flow", flow.parentPath, { onOpenFlow(flow.id) }) } +
        state.scenarios.map { scenario -> PaletteEntry(scenario.name, "Scenario", null, { onOpenScenario(scenario.id) }) } +
        state.chains.map { chain -> PaletteEntry(chain.name, "Chain", null, { onOpenChain(chain.id) }) } +
        state.devices.map { device ->
            val picked = device.serial == state.selectedDevice?.serial
            // Only the device whose serial equals the selected device's gets the "picked" note.
            // With no device selected the right side is null, so no device gets the note.
            PaletteEntry(device.displayName, "Device", if (picked) "picked" else null, { onPickDevice(device.serial) })
        }

/**
 * The kind sits in a fixed 64 dp column so labels line up across rows. The highlighted row gets
 * the bg3 background, and the others stay transparent.
 */
@Composable
private fun PaletteRow(entry: PaletteEntry, highlighted: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.uiId("palette.row").fillMaxWidth().padding(horizontal = 6.dp).clip(RoundedCornerShape(6.dp))
            .background(if (highlighted) ConductorChromeTokens.bg3 else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(entry.kind, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, modifier = Modifier.width(64.dp))
        Text(entry.label, color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
        // The spacer pushes the note to the right edge, and entries without a note show nothing
        // there.
        Spacer(Modifier.weight(1f))
        entry.note?.let { Text(it, color = ConductorChromeTokens.textFaint, fontSize = 11.sp, maxLines = 1) }
    }
}
