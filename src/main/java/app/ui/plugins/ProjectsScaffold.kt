/*
 * Wraps UI content in the app's Material 3 theme. ThemedContent maps an AppearanceMode to a dark
 * flag and two contrast flags and rescales the surrounding density and font scale. It provides
 * that density and the mono font family as composition locals, picks one of five color schemes for
 * MaterialTheme, then hands the flags and content to ThemeContentHost.ThemeContent. The schemes
 * are file-level values built once, and the contrast variants come from copy on a base scheme, so
 * any role they don't override tracks the base palette.
 */
package app.ui.plugins

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.LocalMonoFontFamily

@Composable
fun ThemedContent(
    mode: AppearanceMode = AppearanceMode.DARK,
    fontScale: Float = 1f,
    densityScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // mediumContrast comes from ThemeModes and is passed on unchanged to ThemeContentHost, even
    // when a high-contrast scheme ends up being chosen.
    val mediumContrast = ThemeModes.isMediumContrast(mode)
    val highContrast = mode == AppearanceMode.LIGHT_WARM || mode == AppearanceMode.DARK_NEUTRAL

    // A when expression over the enum with no else must cover every AppearanceMode, so adding a
    // mode fails to compile until it is given a side here.
    val darkTheme: Boolean = when (mode) {
        // SYSTEM is the only mode that reads the platform setting; every other mode fixes the flag
        // whatever the OS reports.
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceMode.DARK, AppearanceMode.DARK_BLUE, AppearanceMode.DARK_NEUTRAL -> true
        AppearanceMode.LIGHT,
        AppearanceMode.LIGHT_BLUE,
        AppearanceMode.LIGHT_WARM -> false
    }

    // Read before the provider below replaces LocalDensity, so scaling starts from the density in
    // effect around this call rather than from the value this function provides.
    val baseDensity = LocalDensity.current
    // Scales the platform density and font scale, clamping the user factors to a usable range.
    val customDensity = remember(baseDensity, fontScale, densityScale) {
        // Example: base density 2.0 with densityScale 1.5 clamps to 1.25 and gives 2.5; base
        // fontScale 1.0 with fontScale 0.5 clamps to 0.85 and gives 0.85. Zero or negative factors
        // fall to the lower bound.
        Density(
            density = baseDensity.density * densityScale.coerceIn(0.85f, 1.25f),
            fontScale = baseDensity.fontScale * fontScale.coerceIn(0.85f, 1.4f),
        )
    }
    // Typography goes to MaterialTheme below, so text styles come from createTypography instead of
    // the Material defaults.
    val typography = createTypography()

    // Both locals cover everything inside, MaterialTheme included, so dp and sp in the content
    // resolve against the scaled density, and descendants that read LocalMonoFontFamily get
    // AppFonts.mono.
    CompositionLocalProvider(
        LocalDensity provides customDensity,
        LocalMonoFontFamily provides AppFonts.mono,
    ) {
        MaterialTheme(
            colorScheme = when {
                // Branch order matters: high contrast is checked before medium contrast, so if
                // both flags were true the high-contrast scheme wins. DARK_NEUTRAL gives
                // darkHighContrastScheme, while a medium-contrast mode that resolves to light
                // falls through to lightScheme, since no light medium-contrast scheme exists here.
                highContrast && darkTheme -> darkHighContrastScheme
                highContrast -> lightHighContrastScheme
                mediumContrast && darkTheme -> darkMediumContrastScheme
                darkTheme -> darkScheme
                else -> lightScheme
            },
            typography = typography,
        ) {
            // Receives the three flags derived above together with content, so content renders
            // under the chosen scheme, the typography and the scaled density.
            ThemeContentHost.ThemeContent(
                darkTheme = darkTheme,
                mediumContrast = mediumContrast,
                highContrast = highContrast,
                content = content,
            )
        }
    }
}

/**
 * Base dark palette. Each value feeds one role of darkScheme, and the contrast variants copy
 * darkScheme, so changing a value here also changes every variant that doesn't override that role.
 */
private val darkPrimary = Color(0xFF7C9CFF)
private val darkOnPrimary = Color(0xFF061525)
private val darkPrimaryContainer = Color(0xFF1C2440)
private val darkOnPrimaryContainer = Color(0xFFA9BEFF)
private val darkSecondary = Color(0xFFB794F6)
private val darkOnSecondary = Color(0xFF1B1028)
private val darkSecondaryContainer = Color(0xFF352447)
private val darkOnSecondaryContainer = Color(0xFFE9D8FD)
private val darkTertiary = Color(0xFF32D6C5)
private val darkOnTertiary = Color(0xFF031F1D)
private val darkTertiaryContainer = Color(0xFF193D3B)
private val darkOnTertiaryContainer = Color(0xFFC5FFF6)
private val darkBackground = Color(0xFF0B0C10)
private val darkOnBackground = Color(0xFFE6E9EE)
private val darkSurface = Color(0xFF12151C)
private val darkOnSurface = Color(0xFFE6E9EE)
private val darkSurfaceVariant = Color(0xFF181C25)
private val darkOnSurfaceVariant = Color(0xFFA8AFBD)
/**
 * The container tiers reuse nearby colors: lowest equals darkBackground, container equals
 * darkSurface and high equals darkSurfaceVariant, so changing only one side of a pair separates
 * surfaces that currently match.
 */
private val darkSurfaceContainerLowest = Color(0xFF0B0C10)
private val darkSurfaceContainerLow = Color(0xFF10131A)
private val darkSurfaceContainer = Color(0xFF12151C)
private val darkSurfaceContainerHigh = Color(0xFF181C25)
private val darkSurfaceContainerHighest = Color(0xFF1E2330)
private val darkError = Color(0xFFFF6B6B)
private val darkOnError = Color(0xFF2D0A0A)
private val darkErrorContainer = Color(0xFF7F1D1D)
private val darkOnErrorContainer = Color(0xFFFCA5A5)
private val darkOutline = Color(0xFF2E3440)
private val darkOutlineVariant = Color(0xFF22262F)
private val darkInverseSurface = Color(0xFFE6E8EC)
private val darkInverseOnSurface = Color(0xFF202124)
private val darkInversePrimary = Color(0xFF2563EB)
private val darkScrim = Color(0xFF000000)

/**
 * Roles not passed here keep darkColorScheme's defaults.
 */
private val darkScheme = darkColorScheme(
    primary = darkPrimary,
    onPrimary = darkOnPrimary,
    primaryContainer = darkPrimaryContainer,
    onPrimaryContainer = darkOnPrimaryContainer,
    inversePrimary = darkInversePrimary,
    secondary = darkSecondary,
    onSecondary = darkOnSecondary,
    secondaryContainer = darkSecondaryContainer,
    onSecondaryContainer = darkOnSecondaryContainer,
    tertiary = darkTertiary,
    onTertiary = darkOnTertiary,
    tertiaryContainer = darkTertiaryContainer,
    onTertiaryContainer = darkOnTertiaryContainer,
    background = darkBackground,
    onBackground = darkOnBackground,
    surface = darkSurface,
    onSurface = darkOnSurface,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = darkOnSurfaceVariant,
    inverseSurface = darkInverseSurface,
    inverseOnSurface = darkInverseOnSurface,
    error = darkError,
    onError = darkOnError,
    errorContainer = darkErrorContainer,
    onErrorContainer = darkOnErrorContainer,
    outline = darkOutline,
    outlineVariant = darkOutlineVariant,
    scrim = darkScrim,
    surfaceContainer = darkSurfaceContainer,
    surfaceContainerHigh = darkSurfaceContainerHigh,
    surfaceContainerHighest = darkSurfaceContainerHighest,
    surfaceContainerLow = darkSurfaceContainerLow,
    surfaceContainerLowest = darkSurfaceContainerLowest,
)

/**
 * Only neutral roles change: background, surfaces, outlines and container tiers move to greyer
 * values, while primary, secondary, tertiary, error and onSurface come unchanged from darkScheme.
 */
private val darkMediumContrastScheme = darkScheme.copy(
    background = Color(0xFF1A1B1E),
    surface = Color(0xFF202125),
    surfaceVariant = Color(0xFF26272B),
    onSurfaceVariant = Color(0xFFADB0B8),
    outline = Color(0xFF3B3D42),
    outlineVariant = Color(0xFF2F3135),
    surfaceContainerLowest = Color(0xFF1A1B1E),
    surfaceContainerLow = Color(0xFF1D1E22),
    surfaceContainer = Color(0xFF202125),
    surfaceContainerHigh = Color(0xFF26272B),
    surfaceContainerHighest = Color(0xFF2D2E33),
)

/**
 * Replaces the primary family and the neutral roles and sets a new error color; secondary,
 * tertiary, onError and the error container roles are inherited from darkScheme.
 */
private val darkHighContrastScheme = darkScheme.copy(
    primary = Color(0xFFFFC20E),
    onPrimary = Color(0xFF17140A),
    primaryContainer = Color(0xFF26262C),
    onPrimaryContainer = Color(0xFFFFC20E),
    background = Color(0xFF0E0E10),
    onBackground = Color(0xFFF3F1EA),
    surface = Color(0xFF17171A),
    onSurface = Color(0xFFF3F1EA),
    surfaceVariant = Color(0xFF1F1F23),
    onSurfaceVariant = Color(0xFFB5B1A8),
    error = Color(0xFFFF5A4F),
    outline = Color(0xFF3D3D44),
    outlineVariant = Color(0xFF2B2B30),
    surfaceContainerLowest = Color(0xFF0E0E10),
    surfaceContainerLow = Color(0xFF141416),
    surfaceContainer = Color(0xFF17171A),
    surfaceContainerHigh = Color(0xFF1F1F23),
    surfaceContainerHighest = Color(0xFF29292E),
)

/**
 * Base light palette, used by lightScheme and, through copy, by lightHighContrastScheme. Some
 * roles share a value: surfaceContainerLowest and surface are both white, surfaceContainer equals
 * surfaceVariant, surfaceContainerHigh equals primaryContainer and surfaceContainerHighest equals
 * outlineVariant.
 */
private val lightPrimary = Color(0xFF2F5BEA)
private val lightOnPrimary = Color(0xFFFFFFFF)
private val lightPrimaryContainer = Color(0xFFEEF3FF)
private val lightOnPrimaryContainer = Color(0xFF2449C4)
private val lightSecondary = Color(0xFF7C3AED)
private val lightOnSecondary = Color(0xFFFFFFFF)
private val lightSecondaryContainer = Color(0xFFEDE9FE)
private val lightOnSecondaryContainer = Color(0xFF4C1D95)
private val lightTertiary = Color(0xFF0284C7)
private val lightOnTertiary = Color(0xFFFFFFFF)
private val lightTertiaryContainer = Color(0xFFE0F2FE)
private val lightOnTertiaryContainer = Color(0xFF0C4A6E)
private val lightBackground = Color(0xFFF4F6FB)
private val lightOnBackground = Color(0xFF0B0C10)
private val lightSurface = Color(0xFFFFFFFF)
private val lightOnSurface = Color(0xFF0B0C10)
private val lightSurfaceVariant = Color(0xFFF3F6FD)
private val lightOnSurfaceVariant = Color(0xFF3C4558)
private val lightSurfaceContainerLowest = Color(0xFFFFFFFF)
private val lightSurfaceContainerLow = Color(0xFFF8FAFF)
private val lightSurfaceContainer = Color(0xFFF3F6FD)
private val lightSurfaceContainerHigh = Color(0xFFEEF3FF)
private val lightSurfaceContainerHighest = Color(0xFFE1E8F7)
private val lightError = Color(0xFFC62B2B)
private val lightOnError = Color(0xFFFFFFFF)
private val lightErrorContainer = Color(0xFFFEE2E2)
private val lightOnErrorContainer = Color(0xFF7F1D1D)
private val lightOutline = Color(0xFFB7C4E6)
private val lightOutlineVariant = Color(0xFFE1E8F7)
private val lightInverseSurface = Color(0xFF2C2C3E)
private val lightInverseOnSurface = Color(0xFFF5F5FF)
private val lightInversePrimary = Color(0xFF818CF8)

/**
 * Unlike the dark palette, scrim is given inline rather than as a named value, and it is the same
 * opaque black as darkScrim; unlisted roles keep lightColorScheme's defaults.
 */
private val lightScheme = lightColorScheme(
    primary = lightPrimary,
    onPrimary = lightOnPrimary,
    primaryContainer = lightPrimaryContainer,
    onPrimaryContainer = lightOnPrimaryContainer,
    inversePrimary = lightInversePrimary,
    secondary = lightSecondary,
    onSecondary = lightOnSecondary,
    secondaryContainer = lightSecondaryContainer,
    onSecondaryContainer = lightOnSecondaryContainer,
    tertiary = lightTertiary,
    onTertiary = lightOnTertiary,
    tertiaryContainer = lightTertiaryContainer,
    onTertiaryContainer = lightOnTertiaryContainer,
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnSurface,
    surfaceVariant = lightSurfaceVariant,
    onSurfaceVariant = lightOnSurfaceVariant,
    inverseSurface = lightInverseSurface,
    inverseOnSurface = lightInverseOnSurface,
    error = lightError,
    onError = lightOnError,
    errorContainer = lightErrorContainer,
    onErrorContainer = lightOnErrorContainer,
    outline = lightOutline,
    outlineVariant = lightOutlineVariant,
    scrim = Color(0xFF000000),
    surfaceContainer = lightSurfaceContainer,
    surfaceContainerHigh = lightSurfaceContainerHigh,
    surfaceContainerHighest = lightSurfaceContainerHighest,
    surfaceContainerLow = lightSurfaceContainerLow,
    surfaceContainerLowest = lightSurfaceContainerLowest,
)

/**
 * Secondary, tertiary and the error container stay from lightScheme. This scheme is also chosen
 * for LIGHT_WARM, since that mode maps to light.
 */
private val lightHighContrastScheme = lightScheme.copy(
    primary = Color(0xFF8A5E00),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFEFEEEA),
    onPrimaryContainer = Color(0xFF7A5400),
    background = Color(0xFFF4F3EF),
    onBackground = Color(0xFF141416),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF141416),
    surfaceVariant = Color(0xFFF7F6F2),
    onSurfaceVariant = Color(0xFF45433E),
    error = Color(0xFFC62B2B),
    outline = Color(0xFFD3D0C8),
    outlineVariant = Color(0xFFE4E2DC),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFAF9F6),
    surfaceContainer = Color(0xFFF7F6F2),
    surfaceContainerHigh = Color(0xFFEFEEEA),
    surfaceContainerHighest = Color(0xFFE4E2DC),
)
