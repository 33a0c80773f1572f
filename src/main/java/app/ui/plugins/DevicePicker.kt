/*
 * Renders a device chooser that is usually shown in a focusable popup. It lists online devices as
 * selectable rows and offline devices that carry an attention hint as read-only rows.
 * DevicePickerPopup puts DevicePickerContent inside a fixed-width bordered column.
 * DevicePickerContent builds a header, a scrollable list and a "Manage devices…" footer, takes its
 * empty-state text from emptyStateMessage, and draws every entry with DeviceRow. The composables
 * keep no state of their own. Choosing a device or pressing Manage calls its callback and then
 * onDismiss, while Refresh leaves the picker open.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId

/** Popup wrapper around [DevicePickerContent]. */
@Composable
fun DevicePickerPopup(
    devices: List<ConnectedDevice>,
    tools: Set<HostTool> = emptySet(),
    selected: ConnectedDevice?,
    onDismiss: () -> Unit,
    onSelect: (ConnectedDevice) -> Unit,
    onRefresh: () -> Unit,
    onManage: () -> Unit,
) {
    // focusable = true lets the popup take key input, and dismiss requests such as back presses or
    // outside clicks reach the caller through onDismiss.
    Popup(
        offset = IntOffset(0, 0),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The clip comes before the background so the fill follows the 8.dp rounded corners, and
        // the border is drawn with the same shape so its edges line up.
        Column(
            modifier =
                Modifier.uiId("shell.devicePicker")
                    .width(340.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ConductorChromeTokens.bg2)
                    .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(8.dp)),
        ) {
            DevicePickerContent(devices, tools, selected, onDismiss, onSelect, onRefresh, onManage)
        }
    }
}

/**
 * The picker body without popup chrome. [tools] shapes the empty-state hint.
 */
@Composable
fun DevicePickerContent(
    devices: List<ConnectedDevice>,
    tools: Set<HostTool>,
    selected: ConnectedDevice?,
    onDismiss: () -> Unit,
    onSelect: (ConnectedDevice) -> Unit,
    onRefresh: () -> Unit,
    onManage: () -> Unit,
) {
    // Online devices are always selectable, whatever their hint. For example, one online device,
    // one offline device with a hint and one offline device without a hint give running = 1 and
    // attention = 1, and the third device is not shown at all.
    val running = devices.filter { it.isOnline }
    val attention = devices.filter { it.isOnline.not() && it.attentionHint != null }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Active device",
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The count covers only online devices; attention rows are not included.
        Text(text = "${running.size} running", color = ConductorChromeTokens.textFaint, fontSize = 11.5.sp)
        ChromeTooltip("Refresh") {
            IconButton(onClick = onRefresh, "Refresh devices", size = 28.dp) {
                Icon(ConductorIcons.refresh, size = 13.dp, tint = ConductorChromeTokens.textDim)
            }
        }
    }
    HDivider()
    // The list grows up to 340.dp tall and then scrolls. The padding comes after verticalScroll,
    // so it sits inside the scrolled content.
    Column(Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
        // The empty hint shows only when both filtered lists are empty. A non-empty devices list
        // made up only of offline devices without hints still shows it.
        if (running.isEmpty() && attention.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = emptyStateMessage(tools),
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
        for (device in running) {
            // Rows are matched to the selection by serial rather than by instance, so a device
            // object rebuilt after a refresh stays checked.
            DeviceRow(
                device = device,
                isSelected = device.serial == selected?.serial,
                onClick = {
                    onSelect(device)
                    onDismiss()
                },
            )
        }
        for (device in attention) {
            // Attention rows get onClick = null, so DeviceRow adds no click handling or selection
            // semantics, and they are never drawn as selected.
            DeviceRow(device = device, isSelected = false, onClick = null)
        }
    }
    HDivider()
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        GhostActionButton("Manage devices…") {
            // As with selection, the manage action runs before the dismiss.
            onManage()
            onDismiss()
        }
    }
}

/**
 * The empty-state hint, shaped by which host tools are missing ([tools]) and by
 * [includeSimulators].
 */
internal fun emptyStateMessage(
    tools: Set<HostTool>,
    includeSimulators: Boolean = DebugBuild.isDebug(),
): String = when {
    // Each tool in tools is one that was not found. Branch order matters: with tools = {ADB,
    // XCODE} the combined message must be checked first, or the ADB-only branch would match. With
    // an empty set, the result depends only on includeSimulators.
    HostTool.ADB in tools && HostTool.XCODE in tools ->
        "Neither adb nor Xcode was found. Install Android platform-tools or Xcode, then restart."
    HostTool.ADB in tools ->
        "adb wasn't found, so Android devices can't be listed. Install Android platform-tools, then restart."
    HostTool.XCODE in tools ->
        "No devices running. iOS simulators need the Xcode app (only the command-line tools were found)."
    // Simulators are mentioned only when includeSimulators is set, which defaults to
    // DebugBuild.isDebug().
    includeSimulators ->
        "No devices running. Connect a phone with USB debugging on, or start an emulator or simulator from Manage."
    else -> "No devices running. Connect a phone with USB debugging on, or start an emulator from Manage."
}

/**
 * Draws one device entry: a platform icon, the name, a subtitle line, and a check mark when the
 * entry is selected.
 */
@Composable
private fun DeviceRow(device: ConnectedDevice, isSelected: Boolean, onClick: (() -> Unit)?) {
    // Any platform other than ANDROID gets the apple icon and the ios tint.
    val isAndroid = device.platform == DevicePlatform.ANDROID
    // When an attention hint is present it replaces the normal subtitle from DeviceSubtitles.
    val subtext = device.attentionHint ?: DeviceSubtitles.subtitle(device)
    Row(
        modifier =
            Modifier.uiId("shell.devicePicker.row")
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) ConductorChromeTokens.bg3 else Color.Transparent)
                .then(
                    if (onClick != null) {
                        // Role.RadioButton together with the selected semantic lets accessibility
                        // services treat the rows as one single-choice group. The clickable sits
                        // between the clip and the inner padding, so the ripple fills the rounded,
                        // inset background.
                        Modifier.clickable(role = Role.RadioButton, onClick = onClick)
                            .semantics { selected = isSelected }
                    } else Modifier,
                )
                .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The box height of 18.dp matches the name's 18.sp line height. With Alignment.Top, the
        // icon therefore lines up with the first text line at default font scale.
        Box(Modifier.size(width = 16.dp, height = 18.dp), contentAlignment = Alignment.Center) {
            Icon(
                icon = if (isAndroid) ConductorIcons.android else ConductorIcons.apple,
                size = 12.dp,
                tint = if (isAndroid) ConductorChromeTokens.android else ConductorChromeTokens.ios,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = device.displayName,
                color = if (device.attentionHint == null) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An attention hint is drawn in the warn color with the default font. A normal
            // subtitle is drawn faint in the mono font. Either one can wrap to two lines before it
            // is cut off with an ellipsis.
            Text(
                text = subtext,
                color =
                    if (device.attentionHint != null) ConductorChromeTokens.warn
                    else ConductorChromeTokens.textFaint,
                fontSize = 11.sp,
                fontFamily = if (device.attentionHint != null) null else AppFonts.mono,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The check-mark box exists only on the selected row, so unselected rows give its 14.dp
        // width to the weighted text column.
        if (isSelected) {
            Box(Modifier.size(width = 14.dp, height = 18.dp), contentAlignment = Alignment.Center) {
                Icon(icon = ConductorIcons.check, size = 12.dp, tint = ConductorChromeTokens.indigo)
            }
        }
    }
}
