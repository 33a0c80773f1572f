/*
 * Builds the temporary project and the device that the run tests share, then checks runs started
 * straight through the session. The tests cover failure cards, retries, running every scenario and
 * chains. Each test enqueues a PendingReport and waits for the session to go idle. It then reads
 * cards from buildReports and results from the session history. Login passes and pay fails, so
 * Checkout fails at its second step and whatever follows is blocked. RunDialogTest and
 * StatusBarRunTest drive the run dialog and the status bar on the same project.
 */
package app.ui.plugins

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A project with the flows login (passes) and pay (fails), the scenarios Login and Checkout, and the chain Nightly. */
internal fun openRunProject(): AppStore {
    // The project lives in a folder named shop inside a fresh temporary directory, and the index
    // file sits beside that folder.
    val root = Files.createTempDirectory("runs").toFile().resolve("shop").apply { mkdirs() }
    // Login launches the app and taps Sign in. The leading line is a comment.
    File(root, "login.ds").writeText("# sign in\nlaunchApp\ntap \"Sign in\"\n")
    // The fail line makes pay fail with its text as the message, which the failure cards quote.
    File(root, "pay.ds").writeText("launchApp\nfail The Pay button is missing\n")
    // Maps each flow file to the id that the scenarios and the chain refer to.
    File(root.parentFile, "shop-index.json").writeText("""{"units": {"unit:login.ds": "login", "unit:pay.ds": "pay"}}""")
    // Checkout runs login, pay, login, so it fails at step 2 / 3 with one step blocked. Nightly
    // has three members and fails at its second, Checkout.
    File(root, AppStore.PROJECT_FILE).writeText(
        """{"modules": [{"id": "m", "name": "Main"}],
            "scenarios": [{"id": "s-login", "name": "Login", "items": ["login"]},
                          {"id": "s-checkout", "name": "Checkout", "items": ["login", "pay", "login"]}],
            "chains": [{"id": "c-nightly", "name": "Nightly", "parentPath": "m", "members": ["flow::login", "s-checkout", "chain::c-nightly"]}]}""",
    )
    return openTestStore(root)
}

/**
 * The one device that the runs in these tests target. Its name and serial show up in the expected
 * text.
 */
internal val standInPhone = ConnectedDevice("emulator-5554", "Pixel 8", DevicePlatform.ANDROID)

class ScenarioRunTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var store: AppStore
    private lateinit var device: DeviceState

    @Before
    fun openProject() {
        store = openRunProject()
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        // The composed screen state is captured into device so the tests can read it without going
        // through the UI.
        compose.setContent { device = rememberScreenState(store, chain) }
        compose.waitForIdle()
    }

    private fun settle() = compose.waitUntil(20_000) { !store.session.isBusy() }.also { compose.waitForIdle() }

    @Test
    fun aFailedStepGivesAFailureCardAndRetryRunsItAgain() {
        assertTrue(store.session.enqueue(PendingReport(listOf("scenario" to "s-checkout"), listOf(standInPhone))))
        // Waits until some step of the current flow is running, so the in-progress view can be
        // checked mid-run.
        compose.waitUntil(20_000) { device.currentFlow?.stepStates()?.values?.any { it.status() == RunState.RUNNING } == true }
        assertTrue(isRunInProgress(device, null), "a running step counts as going on")
        assertEquals(RunState.RUNNING, buildReports(device).single().state)
        settle()

        val card = buildReports(device).single()
        assertEquals("Checkout", card.title)
        assertEquals(RunState.FAILED, card.state)
        // currentIndex counts from 1 (step 2 of 3), while slotIndex below counts from 0 (1 for
        // pay).
        assertEquals(2 to 3, card.currentIndex to card.total)
        assertEquals(1, card.blockedCount)
        assertTrue(card.message!!.startsWith("Scenario failed at \"pay\" (step 2 / 3).\n\nThe Pay button is missing"), card.message)
        // The message also carries the run's last output lines.
        assertTrue("Last output lines:\npay on Pixel 8" in card.message!!)
        assertEquals(1, card.slotIndex)

        // The card's retry runs the scenario again; the step retry keeps the first step's record.
        val firstStep = device.currentFlow!!.stepStates()[SlotKeyFactory.scenarioStepKey(0, "login")]
        wrapWithRetry(device, card).retryStep!!.invoke()
        settle()
        // === checks identity: the step retry kept the first step's record object rather than
        // running that step again.
        assertTrue(device.currentFlow!!.stepStates()[SlotKeyFactory.scenarioStepKey(0, "login")] === firstStep)
        card.onRetry!!.invoke()
        settle()
        // Three entries: the first run, the step retry and the card retry.
        assertEquals(listOf("Checkout", "Checkout", "Checkout"), store.session.history.value.map { it.title })
        assertEquals(RunState.FAILED, store.session.history.value.last().state)
    }

    @Test
    fun runningAllGoesThroughEveryScenarioAndAPassingRunLeavesNoCard() {
        assertTrue(store.session.enqueue(PendingReport(listOf("scenario" to "s-login"), listOf(standInPhone))))
        settle()
        // A passing run produces no card.
        assertEquals(emptyList(), buildReports(device))
        assertEquals(RunState.PASSED, device.flowRuns["login"]?.status())

        val all = store.scenarios.value.map { "scenario" to it.id }
        assertTrue(store.session.enqueue(PendingReport(all, listOf(standInPhone))))
        // A second enqueue is refused while the session is busy.
        assertTrue(!store.session.enqueue(PendingReport(all, listOf(standInPhone))), "one run at a time")
        settle()
        // The first PASSED is the earlier Login run. Then Login passes and Checkout fails, in the
        // order of store.scenarios.
        assertEquals(listOf(RunState.PASSED, RunState.PASSED, RunState.FAILED), store.session.history.value.map { it.state })
    }

    @Test
    fun aChainStopsAtItsFailedLinkAndNamesIt() {
        assertTrue(store.session.enqueue(PendingReport(listOf("chain" to "c-nightly"), listOf(standInPhone))))
        settle()
        val card = buildReports(device).single()
        assertEquals(IconSet.CHAIN, card.type)
        // Slot 2 / 3 is Checkout, Nightly's second member.
        assertTrue(card.message!!.startsWith("Chain failed at \"Checkout\" (slot 2 / 3)."), card.message)
        assertEquals(1, card.blockedCount)
        // errorDetail names the failing step and its file.
        assertEquals("Step \"fail The Pay button is missing\" of pay.ds", card.errorDetail)
        assertNull(wrapWithRetry(device, card).retryStep, "a chain card has no step retry")
        card.onRetry!!.invoke()
        settle()
        // The retry runs Nightly once more.
        assertEquals(2, store.session.history.value.count { it.title == "Nightly" })
    }
}

class RunDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theDialogRunsAScenarioOrAllOfThemOnThePickedDeviceWithAPreset() {
        val store = openRunProject()
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
        val editor = SuiteEditorState()
        // The device is picked through the global DeviceStore, which the dialog reads.
        DeviceStore.select(standInPhone)
        editor.show("Checkout")
        compose.setContent {
            val device = rememberScreenState(store, chain)
            if (editor.runDialogOpen) RunScenarios(device, editor, params)
        }
        // The dialog's only text field takes the new preset's name.
        compose.onNode(hasSetTextAction()).performTextInput("Nightly")
        compose.onNodeWithText("Save preset").performClick()
        compose.onNodeWithText("Nightly").performClick()
        compose.onNodeWithText("Run Checkout").performClick()
        compose.waitUntil(20_000) { !editor.runDialogOpen && !store.session.isBusy() }
        assertEquals("Nightly", editor.secondaryText)
        assertEquals(listOf("Checkout" to RunState.FAILED), store.session.history.value.map { it.title to it.state })
        // Saving the preset records the picked device's serial.
        assertEquals("emulator-5554", store.presetRepository.presets.value.single().device)

        // Opened with no scenario it runs them all, under the preset it was closed with.
        editor.runDialogOpen = true
        // The button is now labelled with the preset, and the run covers every scenario.
        compose.onNodeWithText("Run Nightly").performClick()
        compose.waitUntil(20_000) { store.session.history.value.size == 3 }
        // Three entries in all: the Checkout run above, then Login and Checkout.
        assertEquals(listOf("Login", "Checkout"), store.session.history.value.drop(1).map { it.title })

        DeviceStore.clearSelection()
        editor.show("Login")
        // With no device picked, the dialog asks for one instead of offering a run.
        compose.onNodeWithText("Pick a device to run on first.").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.waitForIdle()
        assertTrue(!editor.runDialogOpen)
    }
}

class StatusBarRunTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theStatusBarShowsTheLastRunAndOpensItOnClick() {
        val store = openRunProject()
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val opened = mutableListOf<PipelineSelection>()
        compose.setContent {
            val device = rememberScreenState(store, chain)
            // The status and the in-progress flag are recomputed from the screen state on each
            // composition. Clicks on the run are recorded in opened.
            StatusBar(computeRunStatus(device), isRunInProgress(device, null), serverUp = true, relayUp = true, onRunConsoleClick = {}, onRun = { opened += it })
        }
        // Before any run the bar reads idle.
        compose.onNodeWithText("idle").assertExists()
        store.session.enqueue(PendingReport(listOf("scenario" to "s-checkout"), listOf(standInPhone)))
        compose.waitUntil(20_000) { !store.session.isBusy() }
        compose.onNodeWithText("Checkout \u00b7 failed in", substring = true).performClick()
        assertEquals(listOf<PipelineSelection>(PipelineSelection.PipelineRef("s-checkout")), opened)
        assertTrue(ge.devtool.app.ui.shell.FloatingControls.launcher != null, "the run button is the floating panel's launcher")
    }
}
