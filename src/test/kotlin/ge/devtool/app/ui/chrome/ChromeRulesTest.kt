/*
 * Drives the shared chrome pieces through a Compose test rule. A toggle's click asks for the
 * opposite of its current value unless it isn't interactive, only the Escape key fires
 * escapeToDismiss, and the logo shows an amber badge when the devtool.flavor property is dev. Each
 * test composes its content, acts on nodes found by test tag, and asserts inside runOnIdle or
 * after waitForIdle so recomposition has finished.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChromeRulesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun toggleAsksForTheOtherValueAndADisabledOneIgnoresClicks() {
        val asked = mutableListOf<String>()
        rule.setContent {
            Column {
                Toggle(enabled = false, onChange = { asked += "live:$it" }, modifier = Modifier.testTag("live"))
                Toggle(enabled = true, onChange = { asked += "off:$it" }, modifier = Modifier.testTag("off"), interactive = false)
            }
        }
        // The non-interactive toggle is clicked first, and it must add nothing. The single
        // expected entry then comes from the toggle whose value is false, asking for true.
        rule.onNodeWithTag("off").performClick()
        rule.onNodeWithTag("live").performClick()
        rule.runOnIdle { assertEquals(listOf("live:true"), asked) }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun escapeDismissesAndOtherKeysDoNot() {
        var dismissed = 0
        rule.setContent { Box(Modifier.size(100.dp).testTag("scrim").escapeToDismiss { dismissed++ }) }
        // A non-Escape key goes first, so a count still at 0 shows other keys are ignored before
        // Escape is tried.
        rule.onNodeWithTag("scrim").performKeyInput { pressKey(Key.A) }
        rule.runOnIdle { assertEquals(0, dismissed) }
        rule.onNodeWithTag("scrim").performKeyInput { pressKey(Key.Escape) }
        rule.runOnIdle { assertEquals(1, dismissed) }
    }

    @Test
    fun theLogoCarriesTheDevBadgeOnlyInDevBuilds() {
        var round by mutableIntStateOf(0)
        // key(round) discards Logo's composition whenever round changes, so Logo is composed
        // afresh after the flavor property is set.
        rule.setContent { key(round) { Logo(Modifier.testTag("logo")) } }
        // A point on the badge's left end, clear of its "DEV" letters.
        fun badgeSpot(): Pair<Float, Float> {
            val pixels = rule.onNodeWithTag("logo").captureToImage().toPixelMap()
            // For a 100 by 100 capture, this is pixel (12, 78).
            val c = pixels[(pixels.width * 0.12f).toInt(), (pixels.height * 0.78f).toInt()]
            return c.red to c.blue
        }
        val (plainRed, plainBlue) = badgeSpot()
        assertTrue(plainBlue > plainRed, "the plain logo is its own blue there")
        System.setProperty("devtool.flavor", "dev")
        try {
            round++
            rule.waitForIdle()
            val (devRed, devBlue) = badgeSpot()
            assertTrue(devRed > devBlue, "the dev badge's amber covers that spot")
        } finally {
            // This is cleared even when the assertion fails, so later tests don't see a dev
            // flavor.
            System.clearProperty("devtool.flavor")
        }
    }
}
