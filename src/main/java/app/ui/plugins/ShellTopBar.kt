/*
 * Builds the application's top bar as one horizontal row: a branding group with a version pill and
 * action button, an optional folder pill, optional caller content, a search field that soaks up
 * spare width, then the device pill, an optional profiles pill and the settings button. TopBar
 * keeps no state of its own. Every tap goes straight to a callback passed in, so the bar changes
 * only when the caller recomposes it with a new device, folder label or flags. The private pills
 * share one recipe: 32.dp height, pillControl styling, a click handler, then 12.dp horizontal
 * padding.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.APP_VERSION
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.Logo
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.SearchField
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.tightTextStyle

/**
 * Children appear left to right in the order they are emitted. A null folderLabel leaves out the
 * folder pill, and a null onProfilesClick leaves out the profiles pill. A null device still shows
 * the device pill, but with placeholder text.
 */
@Composable
fun TopBar(
    device: ConnectedDevice?,
    folderLabel: String?,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onActionClick: () -> Unit,
    onDeviceClick: () -> Unit,
    onFolderClick: () -> Unit,
    onProfilesClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    settingsUpdateAvailable: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The background is applied before padding, so it fills the full bar, and the padding only
    // insets the children. The caller's modifier comes first, so its own size or padding wraps
    // everything set here.
    Row(
        modifier = TopBarStyle.topBarShell(
            modifier.uiId("shell.topbar").fillMaxWidth().height(ConductorChromeTokens.barHeight)
                .background(PillControls.pillColor)
        )
            // Start inset: a static 12.dp plus the chrome gutter.
            .padding(start = 12.dp + ConductorChromeTokens.gutter, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Logo / app name.
        Row(
            Modifier.height(24.dp).padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Logo()
            Text(
                "Dev Scenario",
                color = ConductorChromeTokens.text,
                maxLines = 1,
                style = tightTextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            Pill("v$APP_VERSION", PillTone.Neutral)
            // The action button sits inside the branding group, so it shares that group's 24.dp
            // height and 8.dp spacing rather than the outer row's.
            ActionButton(onClick = onActionClick)
        }

        // Folder picker, only when a folder label is set.
        if (folderLabel != null) FolderPill(folderLabel, onFolderClick)

        // Optional extra top-bar content, after the folder picker.
        content?.invoke()

        // weight(1f) gives this Box whatever width is left after the unweighted siblings are
        // measured. CenterEnd then pushes the search field to the right edge of that space, next
        // to the device pill, instead of leaving a gap before it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { SearchBar(onSearchClick) }
        DevicePill(device = device, onClick = onDeviceClick)
        if (onProfilesClick != null) ProfilesPill(onClick = onProfilesClick)
        SettingsButton(updateAvailable = settingsUpdateAvailable, onClick = onSettingsClick)
    }
}

/** Device pill: status dot, platform glyph, name and caret. */
@Composable
private fun DevicePill(device: ConnectedDevice?, onClick: () -> Unit) {
    // The 200.dp cap combines with the name Text's weight(1f). A long device name shrinks and ends
    // in an ellipsis, while the dot, glyph and caret keep their space.
    Row(
        Modifier.widthIn(max = 200.dp).height(32.dp).pillControl()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (device == null) {
            StatusDot(StatusTone.Off)
            Text(
                "No device selected",
                Modifier.weight(1f),
                color = ConductorChromeTokens.textDim,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        } else {
            // An offline device gets the same Off tone as the no-device case; only an online
            // device shows Pass.
            StatusDot(if (device.isOnline) StatusTone.Pass else StatusTone.Off)
            // Any platform other than ANDROID falls through to the Apple glyph and the iOS accent
            // colour.
            val glyph = if (device.platform == DevicePlatform.ANDROID) ConductorIcons.android else ConductorIcons.apple
            val accent = if (device.platform == DevicePlatform.ANDROID) ConductorChromeTokens.android else ConductorChromeTokens.ios
            Icon(glyph, size = 11.dp, tint = accent)
            Text(
                device.displayName,
                Modifier.weight(1f),
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The caret is outside the if/else, so it is drawn whether or not a device is set.
        Icon(ConductorIcons.caret, size = 10.dp, tint = ConductorChromeTokens.textDim)
    }
}

@Composable
private fun SearchBar(onClick: () -> Unit) {
    // The search field opens nothing itself; tapping it only calls onClick. The "⌘ K" text is
    // passed as a trailing label only and sets up no key handling here.
    SearchField(
        placeholder = "Search flows, commands, devices…",
        onClick = onClick,
        modifier = Modifier.widthIn(min = 200.dp, max = 360.dp),
        trailing = "⌘ K",
    )
}

/** Folder pill: folder icon, label and caret. */
@Composable
private fun FolderPill(label: String, onClick: () -> Unit) {
    // Unlike the device pill, this row has no width cap, and its label sets no maxLines or
    // ellipsis, so the pill grows with the label text.
    Row(
        Modifier.height(32.dp).pillControl()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(ConductorIcons.folder, size = 11.dp, tint = ConductorChromeTokens.textDim)
        Text(label, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Icon(ConductorIcons.caret, size = 10.dp, tint = ConductorChromeTokens.textDim)
    }
}

/** "Profiles ▾" pill: label and caret. */
@Composable
private fun ProfilesPill(onClick: () -> Unit) {
    Row(
        Modifier.height(32.dp).pillControl()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // softWrap = false with maxLines = 1 keeps "Profiles" on one line when the row is tight on
        // space.
        Text("Profiles", color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, softWrap = false, maxLines = 1)
        Icon(ConductorIcons.caret, size = 10.dp, tint = ConductorChromeTokens.textDim)
    }
}

/**
 * Settings button; shows an update dot over the icon when an update is available.
 */
@Composable
fun SettingsButton(updateAvailable: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        contentDescription = if (updateAvailable) "Open settings, update available" else "Open settings",
        modifier = Modifier.padding(start = 4.dp).uiId("shell.settings"),
        size = 32.dp,
    ) {
        // The Box stacks its children, so the badge, emitted after the icon, is drawn over the
        // icon's top-start corner rather than beside it.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(ConductorIcons.settings, size = 18.dp, tint = ConductorChromeTokens.textDim)
            if (updateAvailable) {
                StatusBadge(
                    PillControls.pillColor,
                    Modifier.uiId("shell.settings.updateDot"),
                )
            }
        }
    }
}
