/*
 * Shows a bottom-centred card only while no listed device is online. The card holds a note naming
 * the app version from the navigation actions and a "Look again" button that asks the device store
 * to list the devices again.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard

/** While no device is online, a note at the bottom asks for one, with a way to look again. */
@Composable
fun DevicePrompt(list: DeviceListState, navigation: NavigationActions) {
    // `hasDevices` counts only online devices, so a list holding just stopped emulators or devices
    // that need attention still shows this prompt.
    if (list.hasDevices()) return
    Box(Modifier.fillMaxSize().padding(bottom = 40.dp), contentAlignment = Alignment.BottomCenter) {
        InsetCard {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "No device is connected. Start an emulator or simulator, or plug in a phone (Dev Scenario ${navigation.currentVersion}).",
                    color = ConductorChromeTokens.textDim,
                    fontSize = 12.sp,
                )
                // The returned Job is dropped; the new list reaches the screen only through the
                // store's state, not through this click.
                GhostActionButton("Look again") { DeviceStore.refresh() }
            }
        }
    }
}
