package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** The theme flags [ThemedContent] resolved from the mode, for content below to read. */
data class ThemeContentHost(val darkTheme: Boolean, val mediumContrast: Boolean, val highContrast: Boolean) {
    companion object {
        /** The flags of the nearest [ThemeContent]; dark, with neither contrast, outside one. */
        val Local = staticCompositionLocalOf { ThemeContentHost(darkTheme = true, mediumContrast = false, highContrast = false) }

        @Composable
        fun ThemeContent(
            darkTheme: Boolean,
            mediumContrast: Boolean,
            highContrast: Boolean,
            content: @Composable () -> Unit,
        ) {
            CompositionLocalProvider(Local provides ThemeContentHost(darkTheme, mediumContrast, highContrast), content = content)
        }
    }
}
