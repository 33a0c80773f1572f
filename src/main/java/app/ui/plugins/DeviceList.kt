/*
 * Draws the device list, or a centred muted message when there are no devices. Otherwise each
 * device gets a row with a platform icon, its name, a second line, an online/offline pill and a
 * trailing action. The passed `DeviceSubtitles.Style` decides whether that action is a spinner, a
 * Boot or Shut down button, or nothing. A click goes back through the same Style, so the row never
 * calls the store itself.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.Spinner

/** The devices, one row each with its state and, for emulators and simulators, Boot or Shut down. */
@Composable
fun DeviceList(
    devices: List<ConnectedDevice>,
    style: DeviceSubtitles.Style,
    emptyMessage: String,
    horizontalPadding: Dp,
) {
    if (devices.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(emptyMessage, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
        }
        // Returning here keeps the empty message from being followed by an empty column.
        return
    }
    Column(Modifier.fillMaxWidth()) {
        // A divider is drawn only before the second and later rows, so three devices give two
        // dividers and none sits above the first row.
        devices.forEachIndexed { index, device ->
            if (index > 0) HDivider()
            DeviceListRow(device, style, horizontalPadding)
        }
    }
}

@Composable
private fun DeviceListRow(device: ConnectedDevice, style: DeviceSubtitles.Style, horizontalPadding: Dp) {
    // Any platform other than ANDROID falls to the Apple icon and iOS tint.
    val isAndroid = device.platform == DevicePlatform.ANDROID
    Row(
        Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            icon = if (isAndroid) ConductorIcons.android else ConductorIcons.apple,
            size = 12.dp,
            tint = if (isAndroid) ConductorChromeTokens.android else ConductorChromeTokens.ios,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                device.displayName,
                color = ConductorChromeTokens.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the device asks for something, its hint replaces the subtitle. It is shown in
            // the warning colour and the default font (a null font family) instead of mono, and
            // long hints may wrap to a second line before the ellipsis.
            Text(
                device.attentionHint ?: DeviceSubtitles.subtitle(device),
                color = if (device.attentionHint != null) ConductorChromeTokens.warn else ConductorChromeTokens.textFaint,
                fontSize = 11.sp,
                fontFamily = if (device.attentionHint != null) null else AppFonts.mono,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Pill(
            label = if (device.isOnline) "online" else "offline",
            tone = if (device.isOnline) PillTone.Pass else PillTone.Neutral,
        )
        // The label is null for phones, which are neither emulators nor simulators, so they get no
        // button.
        val action = style.actionLabel(device)
        // The busy check comes first, so the spinner takes the button's place during a boot or
        // shutdown. With no label and not busy, nothing is drawn in this slot.
        when {
            style.isBusy(device) -> Spinner(size = 14.dp, color = ConductorChromeTokens.textDim, modifier = Modifier.size(14.dp))
            action != null -> GhostActionButton(label = action, onClick = { style.act(device) })
        }
    }
}
