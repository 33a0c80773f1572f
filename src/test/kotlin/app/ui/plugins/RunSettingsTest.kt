/*
 * Checks that clicks on the run settings page land in the settings file, and that the wait-timeout
 * helpers snap, clamp and format slider values.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class RunSettingsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Reloads the settings store before reading the runs section, so the check sees what the page
     * has just written.
     */
    private fun saved() = SettingsStore.apply { reload() }.get("runs", RunSettingsState.serializer())

    @Test
    fun thePageWritesTheWaitTimeoutAndTheFailureListToTheSettingsFile() {
        RunSettingsStore.setWaitTimeout(null)
        RunSettingsStore.setPrintElementsOnFailure(true)
        compose.setContent { Column { RunSettings() } }

        compose.onNodeWithText("20s").performClick()
        // The failure-list switch is the only node with a toggleable state. Clicking it turns off
        // the true value set above.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick()
        compose.waitForIdle()
        assertEquals(RunSettingsState(waitTimeoutMs = 20_000, printElementsOnFailure = false), saved())

        // 10s is the default, stored as null; Custom only shows the slider, Reset goes back to the default.
        compose.onNodeWithText("10s").performClick()
        compose.waitForIdle()
        assertNull(saved()?.waitTimeoutMs)
        compose.onNodeWithText("Custom").performClick()
        compose.onNodeWithText("Reset").performClick()
        compose.waitForIdle()
        assertNull(saved()?.waitTimeoutMs)
        assertFalse(saved()!!.printElementsOnFailure)
    }

    @Test
    fun theSliderSnapsToHalfSecondsWithinItsRangeAndTenSecondsIsTheDefault() {
        // 11 730 snaps down to the half second 11 500, 100 rises to the 500 floor, and 75 000
        // falls to the 60 000 ceiling.
        assertEquals(11_500, snapWaitTimeout(11_730f))
        assertEquals(500, snapWaitTimeout(100f))
        assertEquals(60_000, snapWaitTimeout(75_000f))
        assertNull(storedWaitTimeout(snapWaitTimeout(10_000f)))
        assertEquals("11.5s", formatWaitTimeout(11_500))
        // Whole seconds print without a decimal.
        assertEquals("10s", formatWaitTimeout(10_000))
    }
}
