/*
 * Shows a one-line caption for the picked device, drawn in a dimmer colour when the device is
 * offline.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The picked device in a word: its name and platform; nothing while none is picked. */
@Composable
fun DeviceInfo(device: ConnectedDevice?) {
    // Returns before emitting anything, so with no device the caption takes no space in the
    // layout.
    device ?: return
    Row(Modifier.padding(horizontal = 12.dp)) {
        // Any platform other than ANDROID is labelled iOS. An offline device gets " · offline"
        // appended, as in "Phone · Android · offline".
        Text(
            "${device.displayName} · ${if (device.platform == DevicePlatform.ANDROID) "Android" else "iOS"}" +
                if (device.isOnline) "" else " · offline",
            color = if (device.isOnline) ConductorChromeTokens.textDim else ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
        )
    }
}
