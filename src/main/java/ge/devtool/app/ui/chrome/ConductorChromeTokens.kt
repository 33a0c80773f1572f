/*
 * Theme colours and fixed chrome sizes for the app's chrome. Six palettes are defined, and palette
 * picks one of them from the appearance mode held by AppearanceStore. Every colour property is a
 * composable getter that reads palette again, so any composable that reads a token follows the
 * appearance state and recomposes when the mode changes. Sizes and shapes are plain values and
 * stay the same under every mode. The glass palettes reuse the text and accent colours of their
 * solid counterparts and replace only the surfaces and borders.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.plugins.AppearanceMode
import app.ui.plugins.AppearanceStore

/**
 * The chrome's colours and sizes. Colours come from the palette of the appearance mode in force
 * (dark, light, or their glass variants); sizes are fixed.
 */
object ConductorChromeTokens {

    /** One appearance's colours. */
    @Immutable
    class Palette(
        val text: Color,
        val textDim: Color,
        val textMuted: Color,
        val textFaint: Color,
        val bg1: Color,
        val bg2: Color,
        val bg3: Color,
        val border: Color,
        val borderStrong: Color,
        val primary: Color,
        val indigo: Color,
        val indigoFg: Color,
        val accentBg: Color,
        val dotOff: Color,
        val pass: Color,
        val fail: Color,
        val warn: Color,
        val info: Color,
        val android: Color,
        val ios: Color,
        val isGlass: Boolean,
    )

    /**
     * Colours are ARGB literals. The solid palettes keep full alpha on their surfaces, while
     * accentBg has partial alpha, so it tints whatever lies beneath it.
     */
    val Dark = Palette(
        text = Color(0xFFE6E8EE), textDim = Color(0xFFB4BAC6), textMuted = Color(0xFF8A919E), textFaint = Color(0xFF646B78),
        bg1 = Color(0xFF12151C), bg2 = Color(0xFF181C25), bg3 = Color(0xFF222733),
        border = Color(0xFF2A303B), borderStrong = Color(0xFF3A4250),
        primary = Color(0xFF5B6CF0), indigo = Color(0xFF8C98FF), indigoFg = Color(0xFFA9B2FF), accentBg = Color(0x335B6CF0),
        dotOff = Color(0xFF3A4250),
        pass = Color(0xFF3FB950), fail = Color(0xFFF85149), warn = Color(0xFFD29922), info = Color(0xFF58A6FF),
        android = Color(0xFF3DDC84), ios = Color(0xFFC9D1DC),
        isGlass = false,
    )

    val Light = Palette(
        text = Color(0xFF1A1D24), textDim = Color(0xFF4A5060), textMuted = Color(0xFF6B7280), textFaint = Color(0xFF9AA0AC),
        bg1 = Color(0xFFFFFFFF), bg2 = Color(0xFFF4F6FB), bg3 = Color(0xFFE9EDF5),
        border = Color(0xFFD5DDF0), borderStrong = Color(0xFFB8C2D8),
        primary = Color(0xFF4353E0), indigo = Color(0xFF4353E0), indigoFg = Color(0xFF3442C4), accentBg = Color(0x1F4353E0),
        dotOff = Color(0xFFC8CFDC),
        pass = Color(0xFF1A7F37), fail = Color(0xFFCF222E), warn = Color(0xFF9A6700), info = Color(0xFF0969DA),
        android = Color(0xFF1E8E4E), ios = Color(0xFF5A6270),
        isGlass = false,
    )

    /**
     * Only the surfaces and borders change here, and each has partial alpha. For example, bg1's
     * 0x9E alpha byte is about 62% opacity, so what lies beneath shows through. The borders use a
     * coloured translucent line in place of the solid grey.
     */
    val LightGlass = Palette(
        text = Light.text, textDim = Light.textDim, textMuted = Light.textMuted, textFaint = Light.textFaint,
        bg1 = Color(0x9EFFFFFF), bg2 = Color(0x8CFFFFFF), bg3 = Color(0x66FFFFFF),
        border = Color(0x2E2F5BEA), borderStrong = Color(0x522F5BEA),
        primary = Light.primary, indigo = Light.indigo, indigoFg = Light.indigoFg, accentBg = Light.accentBg,
        dotOff = Light.dotOff,
        pass = Light.pass, fail = Light.fail, warn = Light.warn, info = Light.info,
        android = Light.android, ios = Light.ios,
        isGlass = true,
    )

    /**
     * The same pattern is applied over Dark: white surfaces at low alpha brighten what lies
     * beneath. Here the three surfaces get fainter from bg1 to bg3, the reverse of the solid dark
     * palette, where bg3 is the lightest.
     */
    val DarkGlass = Palette(
        text = Dark.text, textDim = Dark.textDim, textMuted = Dark.textMuted, textFaint = Dark.textFaint,
        bg1 = Color(0x24FFFFFF), bg2 = Color(0x1FFFFFFF), bg3 = Color(0x14FFFFFF),
        border = Color(0x2EFFFFFF), borderStrong = Color(0x47FFFFFF),
        primary = Dark.primary, indigo = Dark.indigo, indigoFg = Dark.indigoFg, accentBg = Dark.accentBg,
        dotOff = Dark.dotOff,
        pass = Dark.pass, fail = Dark.fail, warn = Dark.warn, info = Dark.info,
        android = Dark.android, ios = Dark.ios,
        isGlass = true,
    )

    /** "Track night" (its theme card): high contrast on near-black, yellow accent, red rule. */
    val TrackNight = Palette(
        text = Color(0xFFFFFFFF), textDim = Color(0xFFD8D8DC), textMuted = Color(0xFFA0A0A8), textFaint = Color(0xFF6E6E76),
        bg1 = Color(0xFF17171A), bg2 = Color(0xFF0E0E10), bg3 = Color(0xFF26262B),
        border = Color(0xFF45454C), borderStrong = Color(0xFFFFC20E),
        primary = Color(0xFFE8291C), indigo = Color(0xFFFFC20E), indigoFg = Color(0xFFFFD44D), accentBg = Color(0x40FFC20E),
        dotOff = Color(0xFF45454C),
        pass = Dark.pass, fail = Dark.fail, warn = Dark.warn, info = Dark.info,
        android = Dark.android, ios = Dark.ios,
        isGlass = false,
    )

    /** "Track day" (its theme card): high contrast on warm white, yellow accent, red rule. */
    val TrackDay = Palette(
        text = Color(0xFF000000), textDim = Color(0xFF26262B), textMuted = Color(0xFF4A4A50), textFaint = Color(0xFF7A7A80),
        bg1 = Color(0xFFFFFFFF), bg2 = Color(0xFFF4F3EF), bg3 = Color(0xFFE6E4DC),
        border = Color(0xFFB5B2A8), borderStrong = Color(0xFF0E0E10),
        primary = Color(0xFFE8291C), indigo = Color(0xFFE8291C), indigoFg = Color(0xFFB81F14), accentBg = Color(0x66FFC20E),
        dotOff = Color(0xFFC9C6BB),
        pass = Light.pass, fail = Light.fail, warn = Light.warn, info = Light.info,
        android = Light.android, ios = Light.ios,
        isGlass = false,
    )

    /** The palette of the appearance mode in force (the appearance store's). */
    val palette: Palette
        /**
         * collectAsState is called without an initial value, so the state here must be a
         * StateFlow. Each read of a token repeats this lookup in the composable that reads it. The
         * when is exhaustive over AppearanceMode, so a new mode won't compile until it is mapped
         * here.
         */
        @Composable get() = when (AppearanceStore.state().collectAsState().value.appearance) {
            // SYSTEM only ever picks Dark or Light, never a glass or track palette, and follows
            // the OS setting as composition reads it.
            AppearanceMode.SYSTEM -> if (isSystemInDarkTheme()) Dark else Light
            AppearanceMode.DARK -> Dark
            AppearanceMode.LIGHT -> Light
            // The mode names differ from the palette names: the NEUTRAL and WARM modes map to the
            // track palettes, and the BLUE modes map to the glass ones.
            AppearanceMode.DARK_NEUTRAL -> TrackNight
            AppearanceMode.LIGHT_WARM -> TrackDay
            AppearanceMode.DARK_BLUE -> DarkGlass
            AppearanceMode.LIGHT_BLUE -> LightGlass
        }

    /**
     * These getters are composable, so they can be read only during composition, not from click
     * handlers or other plain code.
     */
    val text: Color @Composable get() = palette.text
    @get:JvmName("getTextDim")
    val textDim: Color @Composable get() = palette.textDim
    val textMuted: Color @Composable get() = palette.textMuted
    val textFaint: Color @Composable get() = palette.textFaint
    val bg1: Color @Composable get() = palette.bg1
    val bg2: Color @Composable get() = palette.bg2
    val bg3: Color @Composable get() = palette.bg3
    val border: Color @Composable get() = palette.border
    val borderStrong: Color @Composable get() = palette.borderStrong
    val primary: Color @Composable get() = palette.primary
    val indigo: Color @Composable get() = palette.indigo
    val accentBg: Color @Composable get() = palette.accentBg
    val dotOff: Color @Composable get() = palette.dotOff
    val pass: Color @Composable get() = palette.pass
    val fail: Color @Composable get() = palette.fail
    @get:JvmName("getWarn")
    val warn: Color @Composable get() = palette.warn
    val info: Color @Composable get() = palette.info
    val android: Color @Composable get() = palette.android
    val ios: Color @Composable get() = palette.ios

    /** True under the glass appearances, whose surfaces are translucent. */
    val isGlass: Boolean @Composable get() = palette.isGlass

    /** Pill foregrounds. */
    object PillBg {
        /**
         * This is the only token that reaches palette.indigoFg, and Pill's Indigo tone reads it.
         */
        val indigoFg: Color @Composable get() = palette.indigoFg
    }

    /**
     * These sizes are constants rather than composable getters, so they can be read anywhere, and
     * they don't change with the appearance mode.
     */
    val barHeight: Dp = 48.dp
    val gutter: Dp = 4.dp
    val sidePanelWidth: Dp = 260.dp
    val minPanelHeight: Dp = 120.dp
    val cardRadius: Dp = 12.dp
    /**
     * rowShape uses the same 8dp radius as the action buttons.
     */
    val rowShape: Shape = RoundedCornerShape(8.dp)

    /**
     * Each of these functions returns a fixed value on every call.
     */
    fun statusBarHeight(): Dp = 26.dp
    fun topInset(): Dp = 8.dp
    fun startInset(): Dp = 8.dp
    fun cornerRadius(): Dp = 10.dp
}
