package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Color
import java.awt.Desktop
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each time [SingleInstance.focusEvents] emits, the window is restored, brought to the
 * front and focused.
 */
@Composable
fun bringToFrontEffect(scope: FrameWindowScope, state: WindowState) {
  LaunchedEffect(Unit) {
    singleInstance.focusEvents.collect {
      state.isMinimized = false
      scope.window.toFront()
      scope.window.requestFocus()
      // Caught so a failing foreground request cannot end the collector and stop later events.
      runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().requestForeground(true) }
    }
  }
}

/**
 * Matches the native macOS title bar appearance and the window background to [mode].
 * For SYSTEM, the dark setting comes from the apple.awt.application.appearance property,
 * and from the macOS defaults when that property is "system".
 *
 * Every AWT call is confined to the EDT via SwingUtilities.invokeLater.
 */
@Composable
fun windowAppearanceEffect(scope: FrameWindowScope, mode: AppearanceMode) {
  // Keyed on mode: a change cancels the running effect and restarts it.
  LaunchedEffect(mode) {
    val dark = when (mode) {
      AppearanceMode.DARK, AppearanceMode.DARK_BLUE, AppearanceMode.DARK_NEUTRAL -> true
      AppearanceMode.LIGHT, AppearanceMode.LIGHT_BLUE, AppearanceMode.LIGHT_WARM -> false
      AppearanceMode.SYSTEM -> {
        val userOverride = System.getProperty("apple.awt.application.appearance").orEmpty()
        when {
          userOverride.contains("Dark", ignoreCase = true) -> true
          // Starts a process and may block for up to two seconds, so it runs off the composition
          // thread.
          userOverride == "system" -> withContext(Dispatchers.IO) { isDarkMode() }
          else -> false
        }
      }
    }
    val bg = backgroundColorFor(mode, dark)
    // All AWT/client-property writes on the Swing EDT.
    SwingUtilities.invokeLater {
      // macOS title bar client properties.
      val root = scope.window.rootPane
      root.putClientProperty("apple.awt.fullWindowContent", true)
      root.putClientProperty("apple.awt.transparentTitleBar", true)
      root.putClientProperty("apple.awt.windowTitleVisible", false)
      root.putClientProperty("apple.awt.windowAppearance", nativeAppearanceName(mode))

      // Paint the frame background in the theme color.
      scope.window.background = bg
      scope.window.contentPane.background = bg
      root.background = bg
      scope.window.repaint()
    }
  }
}

fun isDarkMode(): Boolean = readSystemDarkMode()

fun backgroundColorFor(mode: AppearanceMode, dark: Boolean): Color = pickBackgroundColor(mode, dark)

fun nativeAppearanceName(mode: AppearanceMode): String? = appearanceName(mode)

/**
 * The DARK_BLUE and DARK_NEUTRAL checks come before dark, which is also true for them; dark alone
 * catches DARK and a dark SYSTEM.
 */
private fun pickBackgroundColor(mode: AppearanceMode, dark: Boolean): Color = when {
  mode == AppearanceMode.DARK_BLUE -> Color(0x0E_10_15)
  mode == AppearanceMode.DARK_NEUTRAL -> Color(0x0E_0E_10)
  mode == AppearanceMode.LIGHT_WARM -> Color(0xF4_F3_EF)
  dark -> Color(0x0B_0C_10)
  mode == AppearanceMode.LIGHT_BLUE -> Color(0xE9_EF_FC)
  else -> Color(0xF4_F6_FB)
}

private fun appearanceName(mode: AppearanceMode): String? = when (mode) {
  AppearanceMode.LIGHT_WARM, AppearanceMode.LIGHT_BLUE, AppearanceMode.LIGHT -> "NSAppearanceNameAqua"
  AppearanceMode.DARK_BLUE, AppearanceMode.DARK, AppearanceMode.DARK_NEUTRAL -> "NSAppearanceNameDarkAqua"
  // A null client property removes the key, so SYSTEM drops any earlier explicit appearance.
  AppearanceMode.SYSTEM -> null // no explicit appearance
}

/** True when `defaults read -g AppleInterfaceStyle` prints "Dark" within two seconds;
 * false on timeout or any error. */
private fun readSystemDarkMode(): Boolean = try {
  val process = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
    .redirectErrorStream(true)
    .start()
  // On timeout the child is killed so no defaults process is left running.
  if (process.waitFor(2, TimeUnit.SECONDS)) {
    // Stderr is merged, so error output never equals Dark and yields false.
    process.inputStream.bufferedReader().readText().trim().equals("Dark", ignoreCase = true)
  } else {
    process.destroyForcibly()
    false
  }
} catch (_: Exception) {
  false
}
