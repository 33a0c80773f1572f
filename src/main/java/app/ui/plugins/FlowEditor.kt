package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * The flow editor: the flow list ([showList]) and flow [flowId]'s text, written back as it is
 * edited when [editable]; a line number picks that line ([FlowListCallbacks.onSelectSlot]).
 */
@Composable
fun FlowEditor(
    config: FlowEditorConfig,
    flowId: String?,
    callbacks: FlowListCallbacks,
    showList: Boolean,
    editable: Boolean,
    state: Any?,
    context: Any?,
) {
    val device = config.device
    Row(Modifier.fillMaxSize()) {
        if (showList) {
            Column(Modifier.width(180.dp).fillMaxHeight()) {
                callbacks.list.forEach { id ->
                    Text(
                        device.findFlow(id)?.name ?: id,
                        Modifier.fillMaxWidth().background(if (id == flowId) ConductorChromeTokens.accentBg else Color.Transparent)
                            .clickable { callbacks.openFlow(id) }.padding(horizontal = 12.dp, vertical = 5.dp),
                        color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1,
                    )
                }
            }
        }
        if (flowId == null) {
            Text("Pick a flow to edit it.", Modifier.padding(16.dp), color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
            return@Row
        }
        var text by remember(flowId) { mutableStateOf(device.openFlow(flowId)?.content.orEmpty()) }
        val style = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = AppFonts.mono)
        Row(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Column(Modifier.padding(end = 8.dp)) {
                text.lines().indices.forEach { line ->
                    Text("${line + 1}", Modifier.height(18.dp).clickable { callbacks.onSelectSlot("$line") }, color = ConductorChromeTokens.textFaint, fontSize = 12.sp, fontFamily = AppFonts.mono)
                }
            }
            FlowTextField(
                device.findFlow(flowId)?.displayName.orEmpty(),
                text,
                { edited -> text = edited; device.commands.restoreVersion(flowId, edited) },
                Modifier.weight(1f).fillMaxSize(),
                editable,
                style,
            )
        }
    }
}
