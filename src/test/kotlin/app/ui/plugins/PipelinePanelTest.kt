/*
 * Exercises the pipeline panel and its history against the project from openRunProject. selection,
 * tab and history are Compose state fields: the panel's callbacks write them, and the tests also
 * set them directly to steer the panel. show composes PipelinePanel with a run callback that
 * queues a PendingReport on the store's session for standInPhone, and runAndSettle presses Run and
 * waits until that run has finished. Other tests drive the session directly through showFlows,
 * check the collapsed strip's export, or call LinkResolver on its own. The names and ids asserted
 * here, such as Checkout, Nightly, s-checkout and c-nightly, come from that project.
 */
package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PipelinePanelTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit 4 builds a new test instance for each test, so each test opens its own project and
     * starts with an empty run history.
     */
    private val store = openRunProject()
    /**
     * Compose state, so an assignment from a test or from a panel callback recomposes the panel.
     */
    private var selection by mutableStateOf<PipelineSelection?>(null)
    private var tab by mutableStateOf(SidebarTab.Pipelines)
    private var history by mutableStateOf<RunHistory.Run?>(null)
    /**
     * Assigned inside setContent on the first composition, so it can be read only after show or
     * showFlows has run.
     */
    private lateinit var device: DeviceState

    /** The panel as a workspace hosts it: runs go to the session on the stand-in phone. */
    private fun show(collapsed: Boolean = false, filter: ConsoleFilter? = null) {
        // A local flow with no emitter, so no outside event changes the chains.
        val chains = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        compose.setContent {
            device = rememberScreenState(store, chains)
            PipelinePanel(
                device, selection, device.units.map { it.id }, {}, { selection = PipelineSelection.PipelineRef(it) }, { selection = it },
                false, {}, false, {}, { _, _ -> }, true, {},
                { target ->
                    val ref = if (target is RunTarget.Chain) "chain" to target.id else "scenario" to (target as RunTarget.Pipeline).id
                    // Each press queues one report holding one reference for one device.
                    store.session.enqueue(PendingReport(listOf(ref), listOf(standInPhone)))
                },
                {}, { _, _ -> }, { _, _ -> }, collapsed, {}, { false }, { false }, {}, {},
                consoleFilter = filter, historyModel = RunHistoryModel(device.runHistory), historyRun = history,
                workspaceId = "shop", sidebarTab = tab, onSidebarTabChange = { tab = it },
            )
        }
    }

    private fun runAndSettle() {
        // The details' Run button (the sidebar's rows have a Run word each).
        compose.onNode(hasText("Run") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Waits up to 20 seconds for two things: the session to be idle and the history to hold a
        // run. Idleness alone could already hold before the queued run starts.
        compose.waitUntil(20_000) { !store.session.isBusy() && device.runHistory.isNotEmpty() }
        compose.waitForIdle()
    }

    @Test
    fun aPipelinePickedInTheSidebarShowsItsStepsRunsIntoTheConsoleAndItsHistoryOpensItsFlow() {
        // The console filter "pay" keeps the pay unit's console line and hides the login line, as
        // the assertions after the run check.
        show(filter = ConsoleFilter("pay"))
        compose.onNodeWithText("Nightly").assertExists()
        compose.onNodeWithText("Checkout").performClick()
        assertEquals(PipelineSelection.PipelineRef("s-checkout"), selection)
        // Checkout's steps name login twice (steps 1 and 3, as the reopened history in the next
        // test shows).
        compose.onAllNodesWithText("login").assertCountEquals(2)
        runAndSettle()
        compose.onNodeWithText("Checkout \u00b7 failed", substring = true).assertExists()
        compose.onNodeWithText("The Pay button is missing").assertExists()
        compose.onNodeWithText("pay on Pixel 8").assertExists()
        compose.onNodeWithText("login on Pixel 8").assertDoesNotExist()

        val pay = device.units.single { it.name == "pay" }.id
        // The history run is set by hand: one failed event whose link carries the workspace prefix
        // shop and the pay unit's id, so Open can resolve it to that flow.
        history = RunHistory.Run(device.runHistory.last().runId, RunHistory.Report(listOf(RunHistory.Event("e2", "Step 2: pay", RunState.FAILED, listOf("pay failed here"), "shop/flow:$pay"))))
        tab = SidebarTab.History
        compose.onNodeWithText("Checkout on Pixel 8 \u00b7 failed").assertExists()
        compose.onNodeWithText("Step 2: pay").performClick()
        compose.onNodeWithText("pay failed here").assertExists()
        // Opening the event's flow replaces the selection with a FlowRef and closes the event's
        // detail text.
        compose.onAllNodesWithText("Open")[0].performClick()
        assertEquals(PipelineSelection.FlowRef(pay), selection)
        compose.onNodeWithText("pay failed here").assertDoesNotExist()
    }

    @Test
    fun theHistoryTabListsTheLastFinishedRunWhichOutlivesTheSession() {
        compose.showFlows(store, "Nightly")
        // The run is queued on the session directly, not through a panel button.
        store.session.enqueue(PendingReport(listOf("scenario" to "s-checkout"), listOf(standInPhone)))
        compose.waitUntil(20_000) { store.session.history.value.isNotEmpty() }
        compose.onNodeWithText("History (3)").performClick()
        compose.onNodeWithText("Checkout on Pixel 8 \u00b7 failed").assertExists()
        compose.onNodeWithText("Step 2: pay").performClick()
        compose.onNodeWithText("\u2717 fail The Pay button is missing").assertExists()
        // A second store opened on the same project folder must read the three events back, so the
        // history has to come from what the first session saved.
        val reopened = openTestStore(store.units.value.first().file.parentFile)
        assertEquals(listOf("Step 1: login", "Step 2: pay", "Step 3: login"), reopened.session.history.value.single().events.map { it.title })
    }

    @Test
    fun theHistoryHeaderOfAChainRunNamesTheChain() {
        compose.showFlows(store, "Nightly")
        store.session.enqueue(PendingReport(listOf("chain" to "c-nightly"), listOf(standInPhone)))
        // Waits for a history entry titled after the chain, then opens the tab by its label prefix
        // without fixing the count.
        compose.waitUntil(20_000) { store.session.history.value.any { it.title == "Nightly" } }
        compose.onNodeWithText("History (", substring = true).performClick()
        compose.onNodeWithText("Nightly on Pixel 8 \u00b7 failed").assertExists()
    }

    @Test
    fun liveRunsTheOpenFlowAsItIsEditedAndStepByStepHoldsEachStepUntilNextStep() {
        // The device selection is global; the finally block clears it so later tests start with no
        // selected device.
        DeviceStore.select(standInPhone)
        compose.showFlows(store, "Nightly")
        compose.onNodeWithText("login").performClick()
        val login = store.units.value.single { it.name == "login" }.id
        // The status of the login flow's latest run in the session, or null before any run.
        val record = { store.session.flowRuns.value[login]?.status() }
        // The editor header's switches, in order: Live, then Step by step.
        val switchBy = { label: String ->
            // Unclipped places: a narrow editor scrolls its header, hiding the second switch.
            val row = compose.onNodeWithText("Live").fetchSemanticsNode().positionInRoot.y
            val switches = compose.onAllNodes(isToggleable())
            val inRow = switches.fetchSemanticsNodes().indices.filter { abs(switches[it].fetchSemanticsNode().positionInRoot.y - row) < 12f }
            switches[inRow[if (label == "Live") 0 else 1]].performSemanticsAction(SemanticsActions.OnClick)
        }
        try {
            switchBy("Live")
            // With Live on, the unchanged flow runs and passes; replacing the text reruns it, and
            // the fail line makes it fail.
            compose.waitUntil(20_000) { record() == RunState.PASSED }
            compose.onNodeWithTag("editor.text").performTextReplacement("launchApp\nfail Sign in is gone\n")
            compose.waitUntil(20_000) { record() == RunState.FAILED }
            switchBy("Step by step")
            compose.onNodeWithTag("editor.text").performTextReplacement("launchApp\ntap OK\n")
            // In step-by-step mode the header names the next step and the run stays RUNNING until
            // Next step is pressed.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Step by step \u00b7 next: launchApp").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(RunState.RUNNING, record())
            compose.onNodeWithText("Next step").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Step by step \u00b7 next: tap OK").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Next step").performClick()
            // After the second Next step the last step runs and the flow passes.
            compose.waitUntil(20_000) { record() == RunState.PASSED }
        } finally {
            DeviceStore.clearSelection()
        }
    }

    @Test
    fun aChainsConsoleHeadsEachSlotItReachedNamesTheFailedOneAndThePresetsRunningIt() {
        // Tags chain c-nightly with preset Smoke, which the console then names as a preset running
        // the chain.
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Chain, "c-nightly"))), null)
        selection = PipelineSelection.ChainRef("c-nightly")
        show()
        runAndSettle()
        // The chain fails at its second slot, Checkout, yet a heading for slot 3 is expected as
        // well.
        compose.onNodeWithText("Failed at slot 2: Checkout").assertExists()
        compose.onNodeWithText("\u2500\u2500 \u25b6 Slot 1: login \u2500\u2500").assertExists()
        compose.onNodeWithText("\u2500\u2500 \u25b6 Slot 3", substring = true).assertExists()
        compose.onNodeWithText("Run by presets: Smoke").assertExists()
    }

    @Test
    fun theCollapsedStripExportsThePipelinesFile() {
        // Any earlier export is deleted, so the read below sees only the file this click writes.
        val file = File(AppPaths.dataDir, "exports/pipelines.json").apply { delete() }
        show(collapsed = true)
        compose.onNodeWithText("Export").performClick()
        // Both pipeline names must appear as quoted JSON strings.
        assertTrue(file.readText().let { "\"Checkout\"" in it && "\"Nightly\"" in it })
    }

    @Test
    fun historyLinksResolveOnlyKnownKindsOfThisWorkspace() {
        // resolve keeps links with no workspace prefix and strips this workspace's prefix. It
        // returns null for another workspace's link, for the scenario kind and for an empty id.
        assertEquals("pipeline:s-login", LinkResolver.resolve("pipeline:s-login", "shop"))
        assertEquals("chain:c-nightly", LinkResolver.resolve("shop/chain:c-nightly", "shop"))
        assertNull(LinkResolver.resolve("other/flow:login", "shop"))
        assertNull(LinkResolver.resolve("scenario:s-login", "shop"))
        assertNull(LinkResolver.resolve("flow:", "shop"))
    }
}
