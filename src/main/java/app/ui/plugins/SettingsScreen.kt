package app.ui.plugins

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.KeyHint
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.LensTrayState
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.YesNoDialog
import ge.devtool.app.ui.chrome.lensTray
import ge.devtool.app.ui.chrome.lensTrayItem
import ge.devtool.app.ui.chrome.rememberLensTrayState

/**
 * The in-app Settings surface: the top bar (title, search, close), the grouped,
 * searchable section list, and the footer with "Restore defaults" and "Done".
 */

private val allSections: List<SettingsSection> = listOf(
    SettingsSection(
        id = "appearance",
        label = "Appearance",
        icon = ConductorIcons.appearance,
        group = "General",
        keywords = listOf("theme", "dark", "light", "text size", "font", "editor", "zoom", "navigation"),
    ),
    SettingsSection(
        id = "runs",
        label = "Runs",
        icon = ConductorIcons.play,
        group = "Testing",
        keywords = listOf("timeout", "wait", "failure", "visible elements"),
    ),
    SettingsSection(
        id = "drivers",
        label = "Drivers",
        icon = ConductorIcons.bolt,
        group = "Testing",
        keywords = driverKeywords(),
    ),
    SettingsSection(
        id = "devices",
        label = "Devices",
        icon = ConductorIcons.device,
        group = "Testing",
        keywords = deviceKeywords(),
    ),
    SettingsSection(
        id = "setup",
        label = "Library setup",
        icon = ConductorIcons.setup,
        group = "Testing",
        keywords = listOf("sdk", "interceptor", "instrumentation", "gradle", "swift"),
    ),
    SettingsSection(
        id = "shortcuts",
        label = "Shortcuts",
        icon = ConductorIcons.shortcuts,
        group = "App",
        keywords = listOf("keyboard", "keys"),
    ),
    SettingsSection(
        id = "storage",
        label = "Storage",
        icon = ConductorIcons.storage,
        group = "App",
        keywords = listOf("cache", "reports", "secrets", "disk"),
    ),
    SettingsSection(
        id = "updates",
        label = "Updates",
        icon = ConductorIcons.updates,
        group = "App",
        keywords = listOf("version", "plugins"),
    ),
    SettingsSection(
        id = "privacy",
        label = "Privacy",
        icon = ConductorIcons.info,
        group = "App",
        keywords = listOf("crash", "analytics", "usage"),
    ),
    SettingsSection(
        id = "license",
        label = "License",
        icon = ConductorIcons.info,
        group = "App",
        keywords = listOf("key", "machine id", "trial"),
    ),
    SettingsSection(
        id = "help",
        label = "Help",
        icon = ConductorIcons.globe,
        group = "App",
        keywords = listOf("roadmap", "feature request"),
    ),
)

/**
 * The visible nav: all sections, plus a "Developer" section in the App group when
 * [DeveloperMode] reports it enabled.
 */
private val visibleSections: List<SettingsSection> =
    if (DeveloperMode.isEnabled()) {
        // A top-level val is initialised once, so DeveloperMode is read a single time and toggling
        // it later does not change the nav until the process restarts. The Developer section is
        // appended after Help so it stays next to the rest of the App group, which the group
        // labels in SettingsList depend on.
        allSections + SettingsSection(
            id = "developer",
            label = "Developer",
            icon = ConductorIcons.developer,
            group = "App",
        )
    } else {
        allSections
    }

/**
 * Driver search terms. The iOS terms are added only when [debug] is set
 * (by default from [DebugBuild]).
 */
fun driverKeywords(debug: Boolean = DebugBuild.isDebug()): List<String> =
    buildList {
        addAll(listOf("driver", "backend", "in-app sdk", "uiautomator", "fallback", "android"))
        // The default argument is evaluated on each call. allSections calls this once, though, so
        // the keyword list is fixed when the file is loaded.
        if (debug) addAll(listOf("ios", "xcuitest", "runner", "wda"))
    }

/**
 * Device search terms. The iOS terms are gated on [debug] exactly like
 * [driverKeywords].
 */
fun deviceKeywords(debug: Boolean = DebugBuild.isDebug()): List<String> =
    buildList {
        addAll(listOf("adb", "android", "emulator", "network", "interceptor", "command", "log", "animations", "awake"))
        // These terms are gated on the same debug flag as the driver terms, so iOS searches find
        // both sections or neither.
        if (debug) addAll(listOf("ios", "iphone", "simulator", "xcode", "team id"))
    }

/** Resolve a section key to its label, or null if unknown. */
fun labelForKey(key: String): String? =
    visibleSections.firstOrNull { it.id == key }?.label

/** Filter the nav by a query against each section's label + keywords (empty = all). */
private fun filterSections(query: String): List<SettingsSection> {
    // The query is trimmed, so a query of only spaces returns every section. This agrees with the
    // query.isBlank() check that decides whether group labels are drawn.
    val q = query.trim()
    if (q.isEmpty()) return visibleSections
    // This is a case-insensitive substring match on the label or any keyword. For example, "key"
    // matches License ("key") and Shortcuts ("keyboard", "keys"), and "dev" matches both Devices
    // and Developer by label. The iOS terms only match in debug builds.
    return visibleSections.filter { s ->
        s.label.contains(q, ignoreCase = true) ||
            s.keywords.any { it.contains(q, ignoreCase = true) }
    }
}

// ── Top bar ───────────────────────────────────────────────────────────────────

/** The 64dp top bar: "Settings" title and search on the left, close at the right. */
@Composable
fun SettingsTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 22.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "Settings",
            color = ConductorChromeTokens.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        )

        // The ⌘K chip is only a visual hint. No key handling is attached to it here.
        SearchField(query, onQueryChange)

        // Right-side close button pushed to the edge.
        Spacer(Modifier.weight(1f))
        IconButton(
            icon = { Icon(ConductorIcons.close) },
            onClick = onClose,
            size = 32.dp,
            contentDescription = "Close settings",
        )
    }
}

/** The 280dp search field with a magnifier glyph and a trailing hint. */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    TextInput(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.width(280.dp),
        placeholder = "Search settings",
        leadingIcon = ConductorIcons.search,
        hint = { KeyHint("⌘K") },
    )
}

// ── Nav list (.listPane) ──────────────────────────────────────────────────────

/**
 * The left nav list: a scrollable [lensTray] column of section rows whose bubble
 * follows [selectedKey], with group labels while not searching and a hint when
 * nothing matches [query].
 */
@Composable
fun SettingsList(
    selectedKey: String,
    onSelect: (String) -> Unit,
    hasDrifted: (String) -> Boolean,
    query: String,
    modifier: Modifier = Modifier,
) {
    // The filter reruns only when the query changes. This is safe because visibleSections never
    // changes after it is initialised.
    val visible = remember(query) { filterSections(query) }
    val lensState = rememberLensTrayState()

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 12.dp)
            .lensTray(
                state = lensState,
                bubbleKey = selectedKey.takeIf { key -> visible.any { it.id == key } },
                ballActive = false,
                radius = 10.dp,
                bubbleFill = ConductorChromeTokens.accentBg,
                interactive = true,
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The message shows the query as typed, untrimmed. The for-each loop below draws nothing
        // in this case.
        if (visible.isEmpty()) {
            Text(
                text = "No settings match \"$query\"",
                modifier = Modifier.padding(8.dp),
                color = ConductorChromeTokens.textFaint,
                fontSize = 11.sp,
            )
        }
        visible.forEachIndexed { index, section ->
            // Group labels are drawn only when not filtering.
            if (query.isBlank()) {
                // A label is drawn whenever a section's group differs from the one before it, so
                // each group must be contiguous in allSections. If "General" were placed between
                // two App entries, the App label would appear twice. The index == 0 check also
                // keeps getOrNull(-1) from being reached.
                val showGroupLabel = index == 0 || section.group != visible.getOrNull(index - 1)?.group
                // The first label gets 2dp of top padding instead of 14dp, so the list does not
                // open with a large gap.
                if (showGroupLabel) GroupLabel(section.group, first = index == 0)
            }
            // selectedKey can name a section the current query filtered out. In that case no row
            // is marked selected and no bubble is drawn.
            SettingsRow(
                section = section,
                selected = section.id == selectedKey,
                drifted = hasDrifted(section.id),
                lensState = lensState,
                onClick = { onSelect(section.id) },
            )
        }
    }
}

/** The uppercase group label shown above the first row of each group. */
@Composable
private fun GroupLabel(label: String, first: Boolean) {
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(
            start = 12.dp,
            top = if (first) 2.dp else 14.dp,
            bottom = 4.dp,
        ),
        color = ConductorChromeTokens.textFaint,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}

/**
 * One 36dp nav row: a [lensTrayItem] click target keyed by the section key, with
 * hover tracking; the label and drift dot are drawn by [SettingsRowLabel].
 */
@Composable
private fun SettingsRow(
    section: SettingsSection,
    selected: Boolean,
    drifted: Boolean,
    lensState: LensTrayState,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .lensTrayItem(lensState, section.id, onClick)
            .clip(RoundedCornerShape(10.dp))
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onClick() },
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        SettingsRowLabel(section, selected, hovered, drifted)
    }
}

/**
 * The row label, nudged right on hover when not selected and coloured by state,
 * followed by an amber dot when [drifted].
 */
@Composable
private fun RowScope.SettingsRowLabel(
    section: SettingsSection,
    selected: Boolean,
    hovered: Boolean,
    drifted: Boolean,
) {
    // The 4dp nudge is skipped for the selected row, so that row stays aligned under the bubble.
    val hoverShift by animateDpAsState(
        targetValue = if (hovered && !selected) 4.dp else 0.dp,
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 700f,
        ),
    )
    // In glass mode the selected label uses the plain text colour instead of the indigo accent.
    // This branch must come before the selected case in the when below.
    val glassSelected = selected && ConductorChromeTokens.isGlass
    val labelColor by animateColorAsState(
        targetValue = when {
            glassSelected -> ConductorChromeTokens.text
            selected -> ConductorChromeTokens.PillBg.indigoFg
            // The hover colour applies only to unselected rows, because the selected cases are
            // matched first.
            hovered -> ConductorChromeTokens.text
            else -> ConductorChromeTokens.textDim
        },
        animationSpec = tween(140),
    )
    Text(
        text = section.label,
        modifier = Modifier
            .weight(1f)
            .offset(x = hoverShift),
        color = labelColor,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
    )
    // Amber drift dot.
    if (drifted) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(ConductorChromeTokens.warn),
        )
    }
}

// ── Shell ─────────────────────────────────────────────────────────────────────

/**
 * The footer: "Restore defaults" on the left when [showRestore] is set, which asks
 * for confirmation before resetting the appearance and scale, and "Done" on the right.
 */
@Composable
fun SettingsFooter(showRestore: Boolean, onDone: () -> Unit) {
    // Whether the "Restore defaults" confirm is open.
    var confirmRestore by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 22.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (showRestore) {
            // This only opens the confirmation; nothing is reset until Yes is pressed.
            GhostActionButton(label = "Restore defaults", onClick = { confirmRestore = true })
        }

        // The weighted spacer pushes Done to the right edge whether or not Restore is shown.
        Spacer(Modifier.weight(1f))

        PrimaryActionButton(label = "Done", onClick = onDone)
    }

    // "Yes" resets appearance and scale; "no" just closes.
    if (confirmRestore) {
        // Saying No only closes the dialog and leaves all settings as they are.
        YesNoDialog(
            title = "Restore the default appearance?",
            message = "The theme, navigation, interface text size and editor text size go back to their defaults.",
            onYes = {
                confirmRestore = false
                AppearanceStore.resetToDefaults()
                ScaleController.setScale(1f)
            },
            onNo = { confirmRestore = false },
            false,
        )
    }
}
