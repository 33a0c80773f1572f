/*
 * Shows a modal device list holding no state of its own. Every action goes out through the
 * callbacks. The boot, shutdown and toggling inputs pass through DeviceSubtitles.styleFor, which
 * builds the per-row style DeviceList draws. A header holds the title and Refresh, the list in the
 * middle scrolls, and the footer holds Device settings and Done. Done and a dismiss request both
 * end in [onDismiss].
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/**
 * "Manage devices": every device with Boot or Shut down for emulators and simulators ([toggling]
 * ones show a spinner), Refresh, a way to the devices settings ([onOpenSettings]) and Done.
 */
@Composable
fun ItemListPanel(
    devices: List<ConnectedDevice>,
    toggling: Set<String>,
    onBootSimulator: (String) -> Unit,
    onShutdownSimulator: (String) -> Unit,
    onBootEmulator: (String) -> Unit,
    onShutdownEmulator: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A dismiss request from outside the content calls the same [onDismiss] as Done.
    Dialog(onDismissRequest = onDismiss) {
        // One shape serves both clip and border, so the border follows the clipped corners.
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        // Clipping comes before the background so the fill is rounded too. The border is drawn
        // last, over the edge.
        Column(
            Modifier
                .uiId("devices.manage")
                .width(520.dp)
                .clip(shape)
                .background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Devices", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The weighted spacer takes the free width and pushes Refresh to the right end.
                Spacer(Modifier.weight(1f))
                GhostActionButton("Refresh", onClick = onRefresh)
            }
            HDivider()
            // The list grows with its rows up to 420dp, then scrolls, so the header and footer
            // stay in view.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // With no devices, the list is given this message to show in their place.
                DeviceList(
                    devices = devices,
                    style = DeviceSubtitles.styleFor(toggling, onBootSimulator, onShutdownSimulator, onBootEmulator, onShutdownEmulator),
                    emptyMessage = "No devices, emulators or simulators found.",
                    horizontalPadding = 20.dp,
                )
            }
            HDivider()
            // Spaced with End alignment, the two buttons sit together at the right edge, 8dp
            // apart.
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                GhostActionButton("Device settings…", onClick = onOpenSettings)
                PrimaryActionButton("Done", onClick = onDismiss)
            }
        }
    }
}
