package app.ui.plugins

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.Toggle

/** Who shows the flow editor: the app, or an outside host ([isExternal]) that edits the flow itself, leaving the app's editor read-only. */
class FlowEditorHost(val isExternal: Boolean)

/** The editor's frame: the run mode switches (live, step) and the device runs go to, over [content]. */
@Composable
fun FlowEditorHost(host: FlowEditorHost, config: FlowEditorConfig, context: Any?, content: @Composable () -> Unit) {
    InsetCard(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Live", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                Toggle(config.liveMode, { config.onToggleLiveMode() })
                Text("Step by step", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                Toggle(config.stepMode, { config.onToggleStepMode() })
                Text(
                    (config.device.selectedDevice?.displayName ?: "No device") + if (host.isExternal) " \u00b7 edited outside" else "",
                    color = ConductorChromeTokens.textMuted, fontSize = 12.sp,
                )
            }
            content()
        }
    }
}
