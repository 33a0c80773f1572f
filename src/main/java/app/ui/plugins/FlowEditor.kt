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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
        // A write to the flow (an edit in either pane, a version brought back from its history, a reformat) and the
        // flow's loading (a tab restored before its project's flows were) read the flow again.
        var text by remember(flowId, state, device.findFlow(flowId), device.writes) { mutableStateOf(device.openFlow(flowId)?.content.orEmpty()) }
        // Code > Reformat File stamps the suite editor's end time; each new stamp tidies the open flow.
        val stamp = (state as? SuiteEditorState)?.endTime
        var handled by remember(flowId) { mutableStateOf(stamp) }
        LaunchedEffect(stamp) {
            if (stamp == handled) return@LaunchedEffect
            handled = stamp
            text = reformatFlow(text)
            device.commands.restoreVersion(flowId, text)
        }
        val scale by ScaleController.scale().collectAsState()
        val style = TextStyle(color = ConductorChromeTokens.text, fontSize = (12 * scale).sp, lineHeight = (18 * scale).sp, fontFamily = AppFonts.mono)
        Row(Modifier.weight(1f).padding(horizontal = 10.dp).onPreviewKeyEvent(::editorKey)) {
            Column(Modifier.padding(end = 8.dp)) {
                text.lines().indices.forEach { line ->
                    Text("${line + 1}", Modifier.height((18 * scale).dp).clickable { callbacks.onSelectSlot("$line") }, color = ConductorChromeTokens.textFaint, fontSize = (12 * scale).sp, fontFamily = AppFonts.mono)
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

/** The zoom keys (the shortcut reference's ⌘/Ctrl with = - 0) move [ScaleController]; a shortcut's key (Alt+I, Ctrl+=) types nothing. */
private fun editorKey(event: KeyEvent): Boolean {
    val command = if (DebugBuild.isMac()) event.isMetaPressed else event.isCtrlPressed
    if (event.type == KeyEventType.Unknown) return event.isAltPressed || command
    if (event.type != KeyEventType.KeyDown || !command) return false
    when (event.key) {
        Key.Equals, Key.Plus, Key.NumPadAdd -> ScaleController.setScale(ScaleController.scale().value + 0.1f)
        Key.Minus, Key.NumPadSubtract -> ScaleController.setScale(ScaleController.scale().value - 0.1f)
        Key.Zero, Key.NumPad0 -> ScaleController.setScale(1f)
        else -> return false
    }
    return true
}

/** A flow in the layout its reader expects: one step a line, trimmed, single blank lines, none at the ends. */
fun reformatFlow(text: String): String =
    text.lines().joinToString("\n") { it.trim() }.replace(Regex("\n{3,}"), "\n\n").trim().let { if (it.isEmpty()) it else it + "\n" }
