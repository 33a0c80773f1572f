/*
 * Composes the home profile section over a run project with a saved preset and a recent list, then
 * walks through it in order. It checks the device count and the recent items, and the scan note
 * that returns after a dismiss once the project changes. It then runs the preset through the run
 * session, checks the failed step's card and its retry, and ends with a tap that logs an analytics
 * event. Text checks use shown, which gives false instead of failing when nothing matches.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Returns false when no node has the text, so it can be negated and used inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeListsTheProjectRunsAPresetThroughTheSessionAndRetriesTheFailedStepFromItsCard() {
        val store = openRunProject()
        // Stores a preset "Smoke" with a pipeline ref to s-checkout and a chain ref to an id named
        // "gone".
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s-checkout"), PresetRef(PresetKind.Chain, "gone"))), null)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
        val tabs = TabsState(TabsSnapshot(screen = "home"), false)
        // The recent list: a scenario the project no longer has is left out, the others keep their order.
        val recent = listOf(FlowInfo(EntryKind.CHAIN, "c-nightly"), FlowInfo(EntryKind.SCENARIO, "gone"), FlowInfo(EntryKind.SCENARIO, "s-checkout"))
        compose.setContent {
            // The copy gives the screen one device and selects it, so the count reads 1 of 1 and
            // the preset runs on that device.
            val device = rememberScreenState(store, chain).copy(devices = listOf(standInPhone), selectedDevice = standInPhone)
            val flows = FlowScreenState(DeviceEntry("shop", "Shop", null), recent, FlowContext(rememberCoroutineScope(), null, null, ""), emptyList(), null)
            Column { ProfileSection(device, tabs, SuiteEditorState(), params, flows) }
        }
        compose.onNodeWithText("1 of 1 devices online").assertExists()
        listOf("Scenario \u00b7 Login", "Scenario \u00b7 Checkout", "Chain \u00b7 Nightly").forEach { compose.onNodeWithText(it).assertExists() }
        assertTrue(shown("Nightly") && !shown("gone"))

        // The project settles: the scan's note shows; dismissed, it comes back after the next change.
        compose.waitUntil(20_000) { shown("Project scanned: up to date.") }
        compose.onNodeWithText("Dismiss").performClick()
        compose.waitForIdle()
        assertEquals(false, shown("Project scanned: up to date."))
        // Adds a file beside the first flow and refreshes; this change must bring the dismissed
        // note back.
        File(store.units.value.first().file.parentFile, "extra.ds").writeText("launchApp\n")
        store.refreshAll()
        compose.waitUntil(20_000) { shown("Project scanned: up to date.") }

        // A preset runs on the picked device through the run session; its failed step gets a card and the recent item its state.
        compose.onNodeWithTag("home.preset.run.Smoke").performClick()
        compose.waitUntil(20_000) { store.session.history.value.size == 1 && !store.session.isBusy() }
        // The single history entry has the scenario's title as its title and the selected device's
        // name as its target.
        assertEquals("Checkout" to "Pixel 8", store.session.history.value.single().let { it.title to it.target })
        // The summary reads 2 of 3 steps and failed, with one failed and one blocked step.
        compose.waitUntil(20_000) { shown("Scenario Checkout \u00b7 2 / 3 \u00b7 failed \u00b7 1 failed \u00b7 1 blocked") }
        compose.onNodeWithText("failed").assertExists()
        // Retrying from the card runs again, which adds a second history entry.
        compose.onNodeWithTag("home.card.retryStep").performClick()
        compose.waitUntil(20_000) { store.session.history.value.size == 2 && !store.session.isBusy() }

        // A tap logs the item as the latest recent one.
        compose.onNodeWithText("Nightly").performClick()
        // The tapped recent item is the first entry in the analytics events.
        assertEquals(FlowInfo(EntryKind.CHAIN, "c-nightly"), AnalyticsLogger.events().value.first())
    }
}
