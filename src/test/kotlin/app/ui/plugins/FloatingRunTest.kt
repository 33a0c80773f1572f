/*
 * Drives one run through the session with the shell and the floating controls composed together.
 * It checks the progress text, hiding the panel into a chip, and that clicking the chip from Flows
 * returns to Home with the panel shown. It then checks the results dialog, a retry that adds a
 * second history entry, and closing the panel.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class FloatingRunTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun thePanelFollowsTheRunFoldsIntoItsChipShowsResultsAndRetries() {
        val store = openRunProject()
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
        val tabs = TabsState(TabsSnapshot(screen = "home"), false)
        compose.setContent {
            val device = rememberScreenState(store, chain)
            Box {
                ShellContent(device, params)
                ControlsHost(tabs, params)
            }
        }
        compose.onNodeWithText("Checkout").assertDoesNotExist()
        // Enqueuing a report starts the run; waitUntil returns once the session is no longer busy.
        store.session.enqueue(PendingReport(listOf("scenario" to "s-checkout"), listOf(standInPhone)))
        compose.waitUntil(20_000) { !store.session.isBusy() }
        compose.onNodeWithText("2 / 3 \u00b7 failed", substring = true).assertExists()

        compose.onNodeWithText("Hide").performClick()
        tabs.screen = Screen.Flows
        // The chip is clicked while Flows is the current screen, so the asserts prove the click
        // switches back to Home and sets the phase to SHOWN.
        compose.onNodeWithText("Checkout \u00b7 2 / 3", substring = true).performClick() // the chip
        compose.waitForIdle()
        assertEquals(Screen.Home, tabs.screen)
        assertEquals(SessionController.SessionPhase.SHOWN, store.session.phase.value)

        compose.onNodeWithText("Results").performClick()
        compose.onNodeWithText("Checkout failed on Pixel 8 in", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Retry").performClick()
        // The retry has finished once history holds a second run and the session is idle.
        compose.waitUntil(20_000) { store.session.history.value.size == 2 && !store.session.isBusy() }
        compose.onNodeWithText("Close").performClick()
        compose.waitForIdle()
        // Close removes the panel, so its Retry button is gone.
        compose.onNodeWithText("Retry").assertDoesNotExist()
    }
}
