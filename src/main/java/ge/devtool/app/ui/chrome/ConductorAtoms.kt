/*
 * Small building blocks for the chrome: key caps, a switch, status pills and dots, rules, a
 * spinner, a checkbox row and a tooltip. Each one is a stateless composable that takes its colours
 * from ConductorChromeTokens, so it recolours with the appearance mode. Each reports user actions
 * only through the callbacks it is given, and the caller holds any state.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts

/** A keyboard shortcut shown as a small key cap, e.g. "⌘K". */
@Composable
fun KeyHint(text: String, modifier: Modifier = Modifier) {
    // The same 5dp rounded shape feeds clip and border, so the outline and the fill share corners.
    // The label uses the bundled monospace family from AppFonts.
    Text(
        text,
        modifier
            .clip(RoundedCornerShape(5.dp))
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(5.dp))
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = ConductorChromeTokens.textMuted,
        fontSize = 10.5.sp,
        fontFamily = AppFonts.mono,
        maxLines = 1,
    )
}

/**
 * An on/off switch showing [enabled]; a click asks [onChange] for the other value. While
 * [interactive] is false it is greyed out and ignores clicks.
 */
@Composable
fun Toggle(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
) {
    // The track is 34 by 20dp, and CircleShape rounds its ends fully. The 2dp padding leaves a 30
    // by 16dp inner area, so the 16dp knob fills its height and moves 14dp between the start and
    // end alignments. toggleable passes the opposite of enabled to onChange, and the knob moves
    // only once the caller feeds the new value back.
    Box(
        modifier
            .size(width = 34.dp, height = 20.dp)
            .alpha(if (interactive) 1f else 0.45f)
            .clip(CircleShape)
            .toggleable(value = enabled, enabled = interactive, role = Role.Switch, onValueChange = onChange)
            .background(if (enabled) ConductorChromeTokens.primary else ConductorChromeTokens.dotOff)
            .padding(2.dp),
        contentAlignment = if (enabled) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(16.dp).clip(CircleShape).background(Color.White))
    }
}

/** A small rounded label in the colours of its [tone]. */
@Composable
fun Pill(label: String, tone: PillTone, modifier: Modifier = Modifier) {
    // The when must name every tone. Indigo reads its colour through ConductorChromeTokens.PillBg.
    val fg = when (tone) {
        PillTone.Neutral -> ConductorChromeTokens.textDim
        PillTone.Detail -> ConductorChromeTokens.textMuted
        PillTone.Indigo -> ConductorChromeTokens.PillBg.indigoFg
        PillTone.Pass -> ConductorChromeTokens.pass
        PillTone.Warn -> ConductorChromeTokens.warn
        PillTone.Fail -> ConductorChromeTokens.fail
    }
    // Neutral and Detail sit on the solid bg3 surface. Every other tone tints its backing with its
    // own text colour at 16% alpha, so a Pass pill shows pass-coloured text on a faint
    // pass-coloured fill.
    val bg = when (tone) {
        PillTone.Neutral, PillTone.Detail -> ConductorChromeTokens.bg3
        else -> fg.copy(alpha = 0.16f)
    }
    Text(
        label,
        modifier.clip(CircleShape).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/** An 8dp dot in the colour of [tone]. */
@Composable
fun StatusDot(tone: StatusTone, modifier: Modifier = Modifier) {
    // Running uses the info colour, and Off uses the same dotOff grey as the track of an off
    // Toggle.
    val color = when (tone) {
        StatusTone.Pass -> ConductorChromeTokens.pass
        StatusTone.Fail -> ConductorChromeTokens.fail
        StatusTone.Running -> ConductorChromeTokens.info
        StatusTone.Off -> ConductorChromeTokens.dotOff
    }
    Box(modifier.size(8.dp).clip(CircleShape).background(color))
}

/** A 1dp horizontal rule across the available width. */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    // Both dividers use the border colour, so they take on the translucent borders of the glass
    // palettes.
    Box(modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

/** A 1dp vertical rule down the available height. */
@Composable
fun VDivider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxHeight().width(1.dp).background(ConductorChromeTokens.border))
}

/** An indeterminate progress ring, [size] across. */
@Composable
fun Spinner(size: Dp, color: Color, modifier: Modifier = Modifier) {
    // The stroke scales with the ring: a 12dp spinner draws a 2dp stroke.
    CircularProgressIndicator(modifier.size(size), color = color, strokeWidth = size / 6)
}

/** A checkbox with its [label]; a click anywhere on the row calls [onClick]. */
@Composable
fun CheckboxRow(checked: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole row is one click target with the checkbox role, so a click on the label counts as
    // well. The row holds no state and only reports the click.
    Row(
        modifier.clickable(role = Role.Checkbox, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When checked, the 14dp box is filled and outlined in primary. When unchecked, it is
        // transparent with the strong border.
        Box(
            Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (checked) ConductorChromeTokens.primary else Color.Transparent)
                .border(1.dp, if (checked) ConductorChromeTokens.primary else ConductorChromeTokens.borderStrong, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) Icon(ConductorIcons.check, size = 8.dp, tint = Color.White)
        }
        Text(label, color = ConductorChromeTokens.text, fontSize = 12.sp)
    }
}

/** Shows [text] in a small tooltip while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    // The tooltip body is styled like a small card, with a bg3 fill, a border and 6dp corners.
    TooltipArea(
        tooltip = {
            Text(
                text,
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(ConductorChromeTokens.bg3)
                    .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = ConductorChromeTokens.text,
                fontSize = 11.sp,
            )
        },
        content = content,
    )
}
