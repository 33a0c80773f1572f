package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId

/**
 * Settings surface for the iPhone network plugin, wired to the shared network state:
 * one row per device with its tunnel state and a Reconnect action.
 */
@Composable
internal fun IphoneNetworkSettings() {
    val repository = NetworkState.repository
    val devices by repository.devices.collectAsState()
    val netState by NetworkState.networkState.collectAsState()

    IphoneNetworkCard(
        devices = devices,
        enabled = netState,
        onReconnect = repository::reconnect,
    )
}

/**
 * The card, fed plain data. When the plugin is off it says so; when it is on but no
 * device is known it shows a "No iPhone" pill. Every known device gets its own row.
 */
@Composable
internal fun IphoneNetworkCard(
    devices: List<IphoneDevice>,
    enabled: Boolean,
    onReconnect: (String) -> Unit,
) {
    DetailRow(
        label = "Network on iPhones",
        value = "Logs and mocks for the app on a USB iPhone, once it runs the interceptor.",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().uiId("settings.devices.iphoneNetwork"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Precedence: with the plugin off, only "Plugin off" shows, even when the list is
            // empty. Device rows below are still drawn whatever enabled is.
            when {
                !enabled -> Pill(label = "Plugin off", tone = PillTone.Neutral)
                devices.isEmpty() -> Pill(label = "No iPhone", tone = PillTone.Neutral)
            }
            for (device in devices) {
                // Each row's lambda captures its own device id, so Reconnect acts on that device
                // only.
                DeviceRow(device) { onReconnect(device.id) }
            }
        }
    }
}

@Composable
private fun DeviceRow(device: IphoneDevice, onReconnect: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only CONNECTED gets the Pass tone; WAITING and NO_TUNNEL both look neutral.
        val connected = device.state == TunnelState.CONNECTED
        Pill(
            label = describeTunnelState(device.state),
            tone = if (connected) PillTone.Pass else PillTone.Neutral,
        )
        // Null name or detail is dropped, e.g. name "X" with detail null shows "X", not "X ·
        // null". Weight keeps the button at the end; long text is cut to one line.
        Text(
            text = listOfNotNull(device.name, device.detail).joinToString(" · "),
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            fontFamily = AppFonts.mono,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        GhostActionButton(label = "Reconnect", onClick = onReconnect)
    }
}

/**
 * The user-facing words for a [TunnelState].
 */
internal fun describeTunnelState(state: TunnelState): String = when (state) {
    TunnelState.CONNECTED -> "Connected"
    TunnelState.WAITING -> "Waiting for app"
    TunnelState.NO_TUNNEL -> "No tunnel"
}
