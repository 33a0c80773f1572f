/*
 * Builds the Appearance settings page: a header, a row of theme preview cards, a navigation layout
 * picker, and sliders for interface and editor text size. The theme and interface text scale come
 * in as parameters, and each change goes back through the matching callback. Navigation layout and
 * editor scale are read straight from AppearanceStore and ScaleController state flows, so the page
 * recomposes whenever those stores emit. Each ThemeCard draws a small mock window from its spec's
 * colours, while its own frame uses the live chrome tokens.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.rememberLensTrayState
import ge.devtool.app.ui.chrome.segmentTray
import ge.devtool.app.ui.chrome.traySegment
import kotlin.math.roundToInt

/**
 * Six preview specs, one per appearance mode, each with a distinct mode so at most one card
 * matches the current mode. The two-colour gradients with equal stops give a flat fill, so every
 * spec can carry a Brush.
 */
private val themes = listOf(
    ThemeCardSpec(AppearanceMode.DARK, "Dark", Brush.linearGradient(listOf(Color(0xFF0B0C10), Color(0xFF0B0C10))), Color(0xFF181C25), Color(0xFF12151C), Color(0xFF2A303B)),
    ThemeCardSpec(AppearanceMode.LIGHT, "Light", Brush.linearGradient(listOf(Color(0xFFF4F6FB), Color(0xFFF4F6FB))), Color(0xFFEEF3FF), Color(0xFFFFFFFF), Color(0xFFD5DDF0)),
    ThemeCardSpec(AppearanceMode.LIGHT_BLUE, "Liquid glass", Brush.linearGradient(listOf(Color(0xFFB9CBF8), Color(0xFFE9EFFC), Color(0xFFBFE9F1))), Color(0x8CFFFFFF), Color(0x9EFFFFFF), Color(0x2E2F5BEA)),
    ThemeCardSpec(AppearanceMode.DARK_BLUE, "Dark glass", Brush.linearGradient(listOf(Color(0xFF1C2233), Color(0xFF0E1015), Color(0xFF172328))), Color(0x1FFFFFFF), Color(0x24FFFFFF), Color(0x2EFFFFFF)),
    ThemeCardSpec(AppearanceMode.LIGHT_WARM, "Track day", Brush.linearGradient(listOf(Color(0xFFF4F3EF), Color(0xFFF4F3EF))), Color(0xFFFFC20E), Color(0xFFFFFFFF), Color(0xFFE8291C)),
    ThemeCardSpec(AppearanceMode.DARK_NEUTRAL, "Track night", Brush.linearGradient(listOf(Color(0xFF0E0E10), Color(0xFF0E0E10))), Color(0xFFFFC20E), Color(0xFF17171A), Color(0xFFE8291C)),
)

/**
 * Stateless with respect to theme and interface scale: it only shows `mode` and `textScale` and
 * reports picks, so the caller must feed the new values back for the selection and slider to move.
 */
@Composable
fun AppearanceSettings(
    mode: AppearanceMode,
    onModeChange: (AppearanceMode) -> Unit,
    textScale: Float,
    onTextScaleChange: (Float) -> Unit,
) {
    PageHeader(
        title = "Appearance",
        subtitle = "Theme, navigation and text size. Changes apply right away.",
    )
    Column(Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 18.dp)) {
        Text("Theme", color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Every card gets weight 1f, so the six share the row width equally. A card is marked
            // selected only when its mode equals `mode`.
            themes.forEach { theme ->
                ThemeCard(theme = theme, selected = mode == theme.mode, onClick = { onModeChange(theme.mode) }, modifier = Modifier.weight(1f))
            }
        }
    }
    // Navigation is not passed in; it comes from the store's flow, and picks go straight to
    // AppearanceStore.setNavigation.
    val navState by AppearanceStore.state().collectAsState()
    DetailRow("Navigation", "Tabs on top with names, or a side rail of icons.") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            NavigationLayoutPicker(navState.layout, AppearanceStore::setNavigation)
        }
    }
    // The readout assumes a 13px base and truncates rather than rounds. For example, 1.0 shows
    // 13px, 1.4 gives 18.2 and shows 18px, and 0.85 gives 11.05 and shows 11px.
    val px = (13f * textScale).toInt()
    DetailRow("Interface text size", "Sidebars, menus and titles.") {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The slider is bounded to 0.85–1.4, so the readout stays between 11px and 18px.
            SliderRow(textScale, 0.85f..1.4f, onTextScaleChange, "Interface text size", Modifier.weight(1f), false)
            Text("${px}px", color = ConductorChromeTokens.textDim, fontSize = 12.sp, fontFamily = AppFonts.mono, modifier = Modifier.width(44.dp))
        }
    }
    EditorTextSizeSection()
    HDivider()
}

/**
 * The flow editor's text size, with its keyboard shortcuts named in the description.
 */
@Composable
private fun EditorTextSizeSection() {
    // Scale is read from ScaleController's flow, so changes made elsewhere, such as from the
    // shortcuts named below, also move this slider and its percentage.
    val scale by ScaleController.scale().collectAsState()
    DetailRow(
        label = "Editor text size",
        value = "The flow editor's code. " + (if (DebugBuild.isMac()) "\u2318= and \u2318- (or a pinch over the editor)" else "Ctrl+= and Ctrl+-") +
            " change it too; " + (if (DebugBuild.isMac()) "\u23180" else "Ctrl+0") + " resets it.",
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            SliderRow(
                value = scale,
                range = ScaleController.range(),
                onChange = ScaleController::setScale,
                label = "Editor text size",
                modifier = Modifier.weight(1f),
            )
            // The readout is the scale as a rounded percentage: 1.25 shows 125%, and 0.904 shows
            // 90%.
            Text("${(scale * 100).roundToInt()}%", color = ConductorChromeTokens.textDim, fontSize = 12.sp, fontFamily = AppFonts.mono, modifier = Modifier.width(44.dp))
        }
    }
}

/**
 * Clip comes before background so the fill takes the rounded shape. Clickable comes before
 * padding, so the padding area is clickable too.
 */
@Composable
private fun ThemeCard(theme: ThemeCardSpec, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(InsetCards.cornerRadius)
    val cardBg = if (ConductorChromeTokens.isGlass) GlassFills.card else ConductorChromeTokens.bg1
    // When selected, the primary colour wins over the glass and non-glass outline colours. The
    // border also thickens from 1dp to 2dp.
    val borderColor = if (selected) ConductorChromeTokens.primary else if (ConductorChromeTokens.isGlass) GlassFills.rim else PillControls.line
    Column(
        modifier = modifier
            .clip(shape)
            .background(cardBg)
            .border(if (selected) 2.dp else 1.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A fixed 86dp mock window painted with the spec's own colours, independent of the active
        // theme. Only the accent bar uses the live primary colour.
        Column(
            Modifier
                .fillMaxWidth()
                .height(86.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(theme.bg)
                .padding(7.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(theme.bar))
            // Weight 1f gives this row whatever height is left after the 8dp bar and the 5dp
            // spacing.
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Box(Modifier.width(22.dp).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(theme.panel))
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(theme.panel).padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Box(Modifier.width(34.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(ConductorChromeTokens.primary))
                    Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(theme.line))
                    // The second text line is 70% wide so the two lines read as a paragraph rather
                    // than identical rules.
                    Box(Modifier.fillMaxWidth(0.7f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(theme.line))
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Long labels are kept to one line with an ellipsis. The label's weight leaves room
            // for the check badge.
            Text(
                theme.label,
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The check badge appears only on the selected card, next to the thicker primary
            // border.
            if (selected) {
                Box(Modifier.size(18.dp).clip(CircleShape).background(ConductorChromeTokens.primary), contentAlignment = Alignment.Center) {
                    Icon(ConductorIcons.check, size = 10.dp, tint = Color.White)
                }
            }
        }
    }
}

/**
 * Two-option segmented control. The same lens state is handed to the tray and to each segment, and
 * the tray gets the current layout as its selected key, so both must use the same DeviceEvent
 * values.
 */
@Composable
private fun NavigationLayoutPicker(layout: DeviceEvent, onSelect: (DeviceEvent) -> Unit) {
    val lensState = rememberLensTrayState()
    Row(Modifier.segmentTray(lensState, layout).padding(3.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        listOf(DeviceEvent.TOP to "Top", DeviceEvent.SIDE to "Side").forEach { (option, label) ->
            val selected = layout == option
            Box(
                Modifier.height(30.dp).traySegment(lensState, option, selected, role = Role.RadioButton) { onSelect(option) }.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected option's label uses the full text colour and the other uses the
                // dimmed one.
                Text(label, color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textDim, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
