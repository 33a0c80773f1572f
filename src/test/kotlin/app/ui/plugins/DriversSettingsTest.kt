/*
 * Checks DriversSection with the InProcess platform: Auto fallback is shown, and the iOS runner
 * option is hidden outside dev builds. Choosing UiAutomator hides Auto fallback and stores that
 * platform under the drivers key. The platform is reset afterwards because the setting is stored.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

class DriversSettingsTest {
    @get:Rule
    val compose = createComposeRule()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun uiAutomatorHidesAutoFallbackAndTheChoiceIsKept() {
        AnimationScaleStore.setPlatform(AutomationKind.InProcess)
        compose.setContent { Column { DriversSection() } }
        assertEquals(1, count("Auto fallback"))
        assertEquals(0, count("Keep the runner running on close"), "the iOS options are for dev builds")

        compose.onNodeWithText("UiAutomator").performClick()
        compose.waitForIdle()
        assertEquals(0, count("Auto fallback"))
        // Rereads storage so the check sees the written value.
        SettingsStore.reload()
        assertEquals(AutomationKind.UiAutomator, SettingsStore.get("drivers", AnimationsState.serializer())?.platform)
        AnimationScaleStore.setPlatform(AutomationKind.InProcess)
    }
}
