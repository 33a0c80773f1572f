/*
 * Draws the run console card and publishes its window bounds to FloatingControls.console, clearing
 * them when the console leaves composition. The header row shows the run's status dot, a title
 * with status and duration, and the buttons. Only when expanded with a record does the body show
 * the record's message and its filtered output lines. The caller owns expanded and flips it
 * through onToggle, and every button goes out through a callback.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.shell.FloatingControls

/**
 * The run console under the editor: [title]'s run [record] (how it stands, how long it took, its
 * message) and, while [expanded], its output lines that pass [filter]. [triggerSummary] says what
 * runs it; Open goes to the item's page, Clear network empties the network log (with the network
 * plugin installed).
 */
@Composable
fun RunConsole(
    record: BindingItem?,
    title: String?,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onClearNetwork: () -> Unit,
    filter: ConsoleFilter?,
    hasNetworkPlugin: Boolean,
    modifier: Modifier = Modifier,
    triggerSummary: String? = null,
) {
    // Keyed on Unit, so it is set up once. Its onDispose resets console to null, so a removed
    // console leaves no stale bounds behind.
    DisposableEffect(Unit) { onDispose { FloatingControls.console = null } }
    // The bounds are rewritten on every placement, in window coordinates rounded to whole pixels.
    InsetCard(modifier.fillMaxWidth().onGloballyPositioned { FloatingControls.console = it.boundsInWindow().roundToIntRect() }) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no record, the dot takes the IDLE tone.
                StatusDot(shellTone(record?.status() ?: RunState.IDLE))
                // A duration appears only when both start and finish are known, for example start
                // 1000 and finish 3500 give " · 2.5s". Dividing by 1000.0 keeps the decimals, and
                // a record without a finish time shows no duration.
                val took = record?.startedAt()?.let { start -> record.finishedAt()?.let { " \u00b7 ${(it - start) / 1000.0}s" } }.orEmpty()
                // With no title and no record, this reads "Console · no run yet".
                Text(
                    (title ?: "Console") + (record?.let { " \u00b7 " + it.status().name.lowercase() + took } ?: " \u00b7 no run yet"),
                    Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                )
                if (hasNetworkPlugin) GhostActionButton("Clear network", onClick = onClearNetwork)
                // Open is offered only when there is a title.
                if (title != null) GhostActionButton("Open", onClick = onOpen)
                GhostActionButton(if (expanded) "Hide" else "Show", onClick = onToggle)
            }
            triggerSummary?.let { Text(it, color = ConductorChromeTokens.textDim, fontSize = 11.5.sp) }
            // The body needs both expanded and a record; expanded with no record shows nothing
            // under the header.
            if (expanded && record != null) {
                // A blank message is hidden, and a non-blank one shows in the fail colour.
                record.message().takeIf { it.isNotBlank() }?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.sp) }
                // The output list is capped at 220dp so long output scrolls inside the console.
                LazyColumn(Modifier.heightIn(max = 220.dp)) {
                    // A null filter keeps every line. The filter runs over all lines again on each
                    // recomposition.
                    items(record.outputLines().filter { filter?.matches(it) ?: true }) {
                        Text(it, color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono)
                    }
                }
            }
        }
    }
}
