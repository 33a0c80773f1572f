/*
 * Draws the side column beside the panes for a flow that is selected and still found on the
 * device. Nothing is drawn when the selection is not a flow, the flow is missing, or both cards
 * are off. The inspector card takes its natural height. The commands card fills whatever height is
 * left and scrolls inside it.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.KeyHint
import ge.devtool.app.ui.chrome.uiId

/**
 * Beside the panes, for the open unit: its inspector while [TabsState.panelExpanded] and its
 * commands panel (the palette's [commands]) while [TabsState.asideVisible].
 */
@Composable
fun UnitAside(device: DeviceState, tabs: TabsState, profiles: List<AppProfile>, commands: List<MenuItem>) {
    // Any selection other than a flow reference gives null here, so no aside is drawn.
    val flowId = (tabs.selection as? PipelineSelection.FlowRef)?.id
    // A flow id the device no longer finds also returns early, so a stale selection leaves no
    // empty column.
    val file = flowId?.let { device.findFlow(it) } ?: return
    // With both cards off, the column is skipped instead of reserving side-panel width for
    // nothing.
    if (!tabs.panelExpanded && !tabs.asideVisible) return
    // One heading lambda gives both cards the same title style.
    val title = @Composable { text: String ->
        Text(text, Modifier.padding(10.dp), color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    Column(
        Modifier.width(ConductorChromeTokens.sidePanelWidth).fillMaxHeight().padding(end = InsetCards.gap, bottom = InsetCards.gap),
        verticalArrangement = Arrangement.spacedBy(InsetCards.gap),
    ) {
        if (tabs.panelExpanded) InsetCard(Modifier.uiId("workspace.inspector").fillMaxWidth()) {
            Column {
                title("Inspector")
                Inspector(file, device.report, device.summary, device.rows, profiles, device.options[flowId])
            }
        }
        // weight(1f) gives this card the column's remaining height, below the inspector when it is
        // shown.
        if (tabs.asideVisible) InsetCard(Modifier.uiId("workspace.commands").fillMaxWidth().weight(1f)) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                title("Commands")
                commands.forEach { command ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = command.action).padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) with one line keeps a long label from pushing the shortcut
                        // hint out of the row.
                        Text(command.label, Modifier.weight(1f), color = ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1)
                        // Commands without a shortcut show only their label.
                        command.shortcut?.let { KeyHint(it) }
                    }
                }
            }
        }
    }
}
