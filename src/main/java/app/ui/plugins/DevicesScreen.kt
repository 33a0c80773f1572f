/*
 * Renders the Devices section as a header, a segmented tab control and one pane picked by the
 * selected tab, all fed from the same DevicesSectionModel and DevicesSectionActions. The devices
 * pane keeps its own search text and filters the model's device list through filterDevices. It
 * hands the result to DeviceList with a style built from model.togglingSimulators and the boot and
 * shutdown callbacks. fillTemplate puts a device's package, bundle id and sanitized serial into a
 * template, and leaves each placeholder as written when its value is blank.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.SegmentedControl

/**
 * The Devices section: three tabs over one model — the connected [DevicesPane]
 * (searchable device list with per-device simulator/emulator boot and shutdown),
 * [ShellScreen] (commands to run on the devices), and [DevicesSetupScreen] (setup).
 */
@Composable
fun DevicesScreen(
    model: DevicesSectionModel,
    actions: DevicesSectionActions,
) {
    // The selected tab lives only in composition, so it returns to Devices when this composable
    // leaves and re-enters composition.
    var tab by remember { mutableStateOf(ConsoleTab.Devices) }

    PageHeader(
        title = "Devices",
        subtitle = "Connected devices, commands to run on them, and setup",
    )

    SegmentedControl(
        options = ConsoleTab.entries,
        selected = tab,
        onSelect = { tab = it },
        modifier = Modifier.padding(start = 28.dp, bottom = 14.dp),
    ) { it.label }

    // Only one pane is composed at a time, so state remembered inside a pane, such as the search
    // text, is lost when the user switches tabs. The setup pane receives only the device list, not
    // the actions.
    when (tab) {
        ConsoleTab.Devices -> DevicesPane(model, actions)
        ConsoleTab.Commands -> ShellScreen(model, actions)
        ConsoleTab.Setup -> DevicesSetupScreen(model.devices)
    }
}

/** The actual connected-devices pane: search bar, refresh, and the [DeviceList]. */
@Composable
private fun DevicesPane(model: DevicesSectionModel, actions: DevicesSectionActions) {
    var query by remember { mutableStateOf("") }
    // Keyed on both the device list and the query, so filtering reruns only when one of them
    // changes, not on every recomposition.
    val filtered = remember(model.devices, query) { filterDevices(model.devices, query) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 28.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = "Search devices",
            modifier = Modifier.weight(1f),
        )
        // Counts come from the full device list, not the filtered one, so a search does not change
        // the "online" summary.
        Text(
            text = "${model.devices.count { it.isOnline }} of ${model.devices.size} online",
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.sp,
            maxLines = 1,
        )
        GhostActionButton(
            label = "Refresh",
            onClick = actions.onRefreshDevices,
        )
    }
    HDivider()

    val style = DeviceSubtitles.styleFor(
        togglingSimulators = model.togglingSimulators,
        onBootSimulator = actions.onBootSimulator,
        onShutdownSimulator = actions.onShutdownSimulator,
        onBootEmulator = actions.onBootEmulator,
        onShutdownEmulator = actions.onShutdownEmulator,
    )
    // A whitespace-only query counts as no search, which matches filterDevices returning every
    // device for it.
    val emptyMessage = if (query.isBlank()) {
        "No devices attached."
    } else {
        "No devices match \"${query.trim()}\"."
    }
    DeviceList(
        devices = filtered,
        style = style,
        emptyMessage = emptyMessage,
        horizontalPadding = 28.dp,
    )
}

/** Prompt template with the device's `{pkg}` / `{bundleId}` / `{serial}` filled in. */
internal fun fillTemplate(template: String, pkg: String, bundleId: String, serial: String): String =
    template
        .replace("{pkg}", pkg.ifBlank { "{pkg}" })
        .replace("{bundleId}", bundleId.ifBlank { "{bundleId}" })
        .replace("{serial}", if (serial.isBlank()) "{serial}" else SerialSanitizer.sanitize(serial))

/** Case-insensitive match against a device's name, serial, and AVD name (if any). */
internal fun filterDevices(devices: List<ConnectedDevice>, query: String): List<ConnectedDevice> {
    // Trimming means "  pix " matches a display name of "Pixel 7". An empty result after trimming
    // returns the same list instance rather than a filtered copy.
    val q = query.trim()
    if (q.isEmpty()) return devices
    // A device with a null avdName gives null here, and the == true check turns that into false
    // instead of a match.
    return devices.filter { device ->
        device.displayName.contains(q, ignoreCase = true) ||
            device.serial.contains(q, ignoreCase = true) ||
            (device.avdName?.contains(q, ignoreCase = true) == true)
    }
}
