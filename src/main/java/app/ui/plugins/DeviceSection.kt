package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.PrimaryActionButton

/** Whether the picked device asks for something (say, allowing USB debugging) before it can be used. */
fun shouldShowDeviceSection(device: ConnectedDevice?): Boolean = device?.attentionHint != null

/**
 * The whole screen for a picked device that asks for something: what it asks, look again, go on
 * without it (the pick is dropped, so the next start doesn't open here either), or quit ([onSkip]).
 */
@Composable
fun DeviceSection(device: ConnectedDevice?, navigation: NavigationActions, onSkip: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        InsetCard(Modifier.widthIn(max = 460.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${device?.displayName ?: "The device"} needs you", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(device?.attentionHint.orEmpty(), color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
                Text("Dev Scenario ${navigation.currentVersion}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostActionButton("Quit", onClick = onSkip)
                    GhostActionButton("Continue without it") { DeviceStore.clearSelection() }
                    PrimaryActionButton("Look again") { DeviceStore.refresh() }
                }
            }
        }
    }
}
