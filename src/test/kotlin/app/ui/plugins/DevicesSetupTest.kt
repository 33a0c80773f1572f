/*
 * Exercises the settings on DevicesSetupScreen that persist. The first toggle stores disabled =
 * true under the drivers key of SettingsStore, and the adb path shown is the one ProcessRunner
 * resolves from PATH. In dev builds the screen adds an iOS simulator section whose team ID field
 * normalises input and saves when the screen leaves composition.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.util.ProcessRunner
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class DevicesSetupTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun disablingAnimationsIsKeptAndTheAdbPathIsTheOneFoundOnPath() {
        // Reset before and after because the setting is stored and would otherwise reach other
        // tests.
        AnimationScaleStore.setDisabled(false)
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { DevicesSetupScreen(emptyList()) } }
        compose.onAllNodes(isToggleable())[0].performClick()
        // Rereads the stored settings, so the assertion checks the value that was written.
        SettingsStore.reload()
        assertEquals(true, SettingsStore.get("drivers", AnimationsState.serializer())?.disabled)
        val adb = ProcessRunner.resolveCommand("adb")
        assertTrue(adb.endsWith("stubs/adb"), adb)
        // The path appears only after an asynchronous lookup, hence the wait of up to 20 seconds.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(adb).fetchSemanticsNodes().isNotEmpty() }
        AnimationScaleStore.setDisabled(false)
    }

    @Test
    fun theTeamIdFieldKeepsTenCapitalsAndSavesThemWhenTheScreenCloses() {
        System.setProperty("devtool.flavor", "dev")
        try {
            var open by mutableStateOf(true)
            compose.setContent {
                if (open) Column(Modifier.verticalScroll(rememberScrollState())) { DevicesSetupScreen(emptyList()) }
            }
            compose.onNodeWithText("iOS simulator").assertExists()
            // Letters are upper-cased, hyphens dropped and input cut at ten characters, so
            // ab-cd-12345x-9 becomes ABCD12345X.
            compose.onNode(hasSetTextAction()).performTextInput("ab-cd-12345x-9")
            compose.onNodeWithText("ABCD12345X").assertExists()
            // Removing the screen from composition is what saves the value.
            open = false
            compose.waitForIdle()
            assertEquals("ABCD12345X", TeamIdRepository.readValue()?.teamId)
        } finally {
            System.clearProperty("devtool.flavor")
        }
    }
}
