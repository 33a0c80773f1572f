/*
 * Stateless Compose pieces for plugin list rows and plugin settings screens, all styled from the
 * shared ConductorChromeTokens palette. Every function draws purely from its parameters and holds
 * no state of its own. Clicks only leave through callbacks such as onInstall and onToggle, so the
 * caller owns installed, checked and progress values and must recompose with new ones. The
 * settings pieces are meant to be stacked inside a SettingsSection, whose content lambda runs in a
 * ColumnScope.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.Spinner
import ge.devtool.app.ui.chrome.actionButtonHeight

/**
 * Indigo icon glyph centred in a fixed-size box; the glyph takes 60% of the box.
 */
@Composable
fun IconBadge(def: IconDef, size: Dp) {
    // For a 20.dp badge the glyph is 12.dp, and the fixed box keeps rows aligned whatever the
    // glyph's own proportions.
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Icon(def, tint = ConductorChromeTokens.PillBg.indigoFg, size = size * 0.6f)
    }
}

/** Install action: an update hint, an "Installed" badge, or the Install button. */
@Composable
fun InstallAction(installed: Boolean, version: String?, onInstall: () -> Unit) {
    // Branch order matters: the versioned case must be tested before the plain installed case, or
    // an available update would show as "Installed".
    when {
        // Only this branch reads version, so a non-null version with installed false still shows
        // the Install button.
        installed && version != null -> Row(
            Modifier.height(actionButtonHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This hint is plain text with no click handler, so onInstall is reachable only from
            // the Install button.
            Text(
                "Update v$version",
                color = ConductorChromeTokens.PillBg.indigoFg,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
        // Fixing the row height to actionButtonHeight keeps all three states the same height, so
        // swapping between them does not shift the surrounding layout.
        installed -> Row(
            Modifier.height(actionButtonHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(ConductorIcons.check, tint = ConductorChromeTokens.textMuted, size = 10.dp)
            Text(
                "Installed",
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.5.sp,
                maxLines = 1,
            )
        }
        else -> PrimaryActionButton(
            label = "Install",
            icon = ConductorIcons.plus,
            onClick = onInstall,
        )
    }
}

/**
 * Inline progress readout: a small spinner + percentage in a pill,
 * content-width so it sizes to its text.
 */
@Composable
fun DownloadProgress(progress: Float) {
    Row(
        Modifier
            .height(28.dp)
            .clip(CircleShape)
            .background(ConductorChromeTokens.accentBg)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Progress is not used by the spinner; it is only reported in the text below.
        Spinner(size = 10.dp, color = ConductorChromeTokens.indigo)
        // Truncates toward zero, so 0.456 shows "45%" and 0.999 shows "99%".
        Text(
            "${(progress * 100).toInt()}%",
            color = ConductorChromeTokens.text,
            fontSize = 10.5.sp,
            fontFamily = AppFonts.mono,
        )
    }
}

/** 4dp straight progress bar; progress is clamped to 0..1. */
@Composable
fun ProgressBar(progress: Float) {
    // Clipping the track to CircleShape also clips the inner fill, giving both rounded ends.
    Box(
        Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(CircleShape)
            .background(ConductorChromeTokens.bg3),
    ) {
        // The fill width is a fraction of the track, so 0.25 fills a quarter, -0.3 draws nothing
        // and 1.7 stops at full width.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(ConductorChromeTokens.primary),
        )
    }
}

// ──────────────── Settings sub-components ────────────────

@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
    ) {
        Text(
            title,
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Content runs in this Column's scope, so it stacks under the title and inherits the 20.dp
        // side padding.
        content()
    }
}

@Composable
fun InfoRow(label: String, value: String, mono: Boolean = false) {
    // The label and value split the width 40/60 whatever their lengths, so values line up in a
    // column across stacked rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.5.sp,
            modifier = Modifier.weight(0.4f),
        )
        Text(
            value,
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontFamily = if (mono) AppFonts.mono else androidx.compose.ui.text.font.FontFamily.Default,
            modifier = Modifier.weight(0.6f),
        )
    }
}

/**
 * Settings toggle row: "Enabled" title with a subtitle below it and a switch
 * on the right. Clicking the row fires [onToggle]; the row is disabled
 * whenever a custom [subtitle] is given.
 */
@Composable
fun ToggleRow(
    checked: Boolean,
    onToggle: () -> Unit,
    subtitle: String? = null,
) {
    // Clip comes before background so the fill is rounded. Toggleable is applied before the inner
    // padding, so the whole padded row is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ConductorChromeTokens.cornerRadius()))
            .background(ConductorChromeTokens.bg2.copy(alpha = 0.6f))
            .border(
                1.dp,
                ConductorChromeTokens.border,
                RoundedCornerShape(ConductorChromeTokens.cornerRadius()),
            )
            .toggleable(
                value = checked,
                onValueChange = { onToggle() },
                role = androidx.compose.ui.semantics.Role.Switch,
                enabled = subtitle == null,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Enabled",
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A given subtitle replaces both built-in messages, whatever checked is.
            Text(
                subtitle ?: if (checked) "Plugin appears as a tab in the rail." else "Toggle on to mount the tab.",
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The row's switch role is drawn only by this dot, which follows checked.
        StatusDot(checked)
    }
}

@Composable
private fun StatusDot(active: Boolean) {
    // Active uses the primary colour, otherwise dotOff, matching the knob position below.
    val bg = if (active) ConductorChromeTokens.primary else ConductorChromeTokens.dotOff
    // The 2.dp padding leaves a 32 by 16 inner area, so the 16.dp knob fills the height and sits
    // at the end when active, at the start otherwise.
    Box(
        Modifier.width(36.dp).height(20.dp)
            .clip(CircleShape).background(bg)
            .padding(2.dp),
        contentAlignment = if (active) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(16.dp).clip(CircleShape).background(Color.White))
    }
}
