/*
 * Tests that appearance settings are written to the settings file and read back. These tests call
 * the stores directly, corrupt the file, and drive a composed window state.
 */
package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import ge.devtool.app.storage.AppPaths
import java.io.File
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.builtins.serializer

class AppearanceStoreTest {
    /**
     * The compose rule lets the window test compose content and wait for idle or for a condition.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * The tests write this file directly so the next reload reads bad content.
     */
    private val settingsFile get() = File(AppPaths.dataDir, "settings.json")

    @Test
    fun settingsSurviveAReloadAndResetKeepsKeepAwakeAndTheWindow() {
        AppearanceStore.setKeepAwake(true)
        AppearanceStore.setNavigation(DeviceEvent.TOP)
        AppearanceStore.reset() // View > Switch Navigation Side
        AppearanceStore.setWindowState(WindowState(floating = false, width = 1000, height = 700))
        ScaleController.setScale(9f)
        SettingsStore.reload()
        val saved = SettingsStore.get("appearance", KeepAwakeState.serializer())
        assertEquals(AppearanceStore.state().value, saved)
        assertEquals(DeviceEvent.SIDE, saved?.layout)
        assertEquals(ScaleController.range().endInclusive, SettingsStore.get("editorScale", Float.serializer()))

        // resetToDefaults must keep keep-awake enabled and keep the stored window, here 1000 wide,
        // while everything else returns to its defaults.
        AppearanceStore.resetToDefaults()
        val reset = AppearanceStore.state().value
        assertEquals(KeepAwakeState(enabled = true, windowState = reset.windowState), reset)
        assertEquals(1000, reset.windowState?.width)
    }

    @Test
    fun anUnreadableSettingsFileGivesDefaults() {
        AppearanceStore.setKeepAwake(false)
        settingsFile.writeText("{ not json")
        SettingsStore.reload()
        assertNull(SettingsStore.get("appearance", KeepAwakeState.serializer()))
        settingsFile.writeText("""{"appearance": 42}""")
        SettingsStore.reload()
        assertNull(SettingsStore.get("appearance", KeepAwakeState.serializer()))
    }

    /** Changes the window and waits for the debounced save (its timeout runs on real time). */
    private fun settle(expected: WindowState, change: () -> Unit) {
        compose.runOnIdle(change)
        // The check reads from the store, so it passes only once the new window state has been
        // saved.
        compose.waitUntil(20_000) { SettingsStore.get("appearance", KeepAwakeState.serializer())?.windowState == expected }
    }

    @Test
    fun theWindowOpensWhereItWasLeftAndRemembersItsNewSize() {
        AppearanceStore.setWindowState(WindowState(floating = false, width = 1000, height = 700))
        lateinit var window: androidx.compose.ui.window.WindowState
        compose.setContent { window = rememberWindowState(maximized = true, restore = true) }
        compose.waitForIdle()
        assertEquals(WindowPlacement.Floating, window.placement)
        assertEquals(DpSize(1000.dp, 700.dp), window.size)

        val floating = WindowState(floating = false, width = 1200, height = 800)
        settle(floating) { window.size = DpSize(1200.dp, 800.dp) }
        // Reloading shows that the new size reached the file and not just memory.
        SettingsStore.reload()
        assertEquals(floating, SettingsStore.get("appearance", KeepAwakeState.serializer())?.windowState)

        // Maximizing keeps the last floating size and only sets the flag.
        settle(floating.copy(floating = true)) { window.placement = WindowPlacement.Maximized }
    }
}
