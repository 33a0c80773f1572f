/*
 * Drives the run features through composed screens against the project from openRunProject: Home
 * presets, the run and preset dialogs, the shell panel, the status bar and strength checks. Each
 * test starts a run with a click or session.enqueue and waits for the session to stop being busy.
 * It then reads the session history, the flow runs or the text on screen. The plan gate and the
 * animation setting are global, so tests that change them put them back in finally blocks.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RunsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The chain store gets an event flow that these tests never emit to.
     */
    private val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
    private val store = openRunProject()
    /**
     * Shared parameters for the composed screens, with a no-op repository and empty callbacks.
     */
    private val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
    /**
     * A getter, so each read gives the session's latest history.
     */
    private val history get() = store.session.history.value

    private lateinit var device: DeviceState

    /**
     * Matches substrings across all nodes, so a fragment of a longer label is enough.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 20 seconds for the session to go idle, then lets composition catch up.
     */
    private fun settle() = compose.waitUntil(20_000) { !store.session.isBusy() }.also { compose.waitForIdle() }

    /** Home with [devices] online and the first picked, its recent list fed as the window feeds it. */
    private fun home(editor: SuiteEditorState, devices: List<ConnectedDevice> = listOf(standInPhone)) {
        val tabs = TabsState(TabsSnapshot(screen = "home"), false)
        compose.setContent {
            // The screen state is copied with the given devices and the first one selected, and
            // kept in the field for the test to read.
            device = rememberScreenState(store, chain).copy(devices = devices, selectedDevice = devices.first())
            // Home's recent list is fed from the logger's current events.
            val flows = FlowScreenState(DeviceEntry("shop", "Shop", null), AnalyticsLogger.events().collectAsState().value, FlowContext(rememberCoroutineScope(), null, null, ""), emptyList(), null)
            Column { ProfileSection(device, tabs, editor, params, flows) }
        }
    }

    @Test
    fun aRunWithNoDevicePickedSaysSo() {
        val said = mutableListOf<String>()
        // Started undispatched so the collector is already subscribed when the click fires.
        val listening = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { AppNotifications.events.collect { said += it.title } }
        val tabs = TabsState(TabsSnapshot(screen = "flows"), false).apply { selectTarget(PipelineSelection.PipelineRef("s-checkout")) }
        compose.setContent {
            device = rememberScreenState(store, chain).copy(selectedDevice = null)
            val flows = FlowScreenState(null, emptyList(), FlowContext(rememberCoroutineScope(), null, null, ""), emptyList(), null)
            Column { ProfileSection(device, tabs, SuiteEditorState(), params, flows) }
        }
        // Matched by button role as well, since other nodes can also carry the text Run.
        compose.onNode(hasText("Run") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.waitUntil(10_000) { said.isNotEmpty() }
        listening.cancel()
        assertEquals(listOf("Pick a device to run on first."), said)
        assertTrue(history.isEmpty())
    }

    /**
     * Rewrites the login flow as 200 taps, so a run of it lasts long enough to be seen running or
     * to hit a one-second limit.
     */
    private fun slowLogin() = store.units.value.first { it.id == "login" }.file.writeText("tap Next\n".repeat(200))

    @Test
    fun aPresetWithAFailingScenarioKeepsItsCardAndResultsAndHomeListsTheFinishedRuns() {
        // Gives the store the Smoke preset, Checkout then Login, which Home's run button for Smoke
        // starts.
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s-checkout"), PresetRef(PresetKind.Pipeline, "s-login"))), null)
        val editor = SuiteEditorState()
        home(editor)
        compose.onNodeWithTag("home.preset.run.Smoke").performClick()
        // Two history entries mean both scenarios have run. settle then waits for the session to
        // finish.
        compose.waitUntil(20_000) { history.size == 2 }
        settle()
        // Checkout fails at pay, step 2 of 3, and its last login is blocked. Login passes and adds
        // no card of its own.
        assertTrue(shown("Scenario Checkout \u00b7 2 / 3 \u00b7 failed \u00b7 1 failed \u00b7 1 blocked"), "the later passing scenario leaves the card")
        compose.onNodeWithText("Results").performClick()
        compose.onNodeWithText("Checkout failed on Pixel 8 in 0s\nLogin passed on Pixel 8 in 0s").assertExists()
        compose.onNodeWithText("OK").performClick()

        // The logger's first two events name both scenarios, Login before Checkout.
        assertEquals(listOf(FlowInfo(EntryKind.SCENARIO, "s-login"), FlowInfo(EntryKind.SCENARIO, "s-checkout")), AnalyticsLogger.events().value.take(2))
        assertTrue(shown("Recent"))
        compose.onNodeWithText("Run regression").performClick()
        assertTrue(editor.runDialogOpen, "the regression dialog opens from Home")
    }

    @Test
    fun aChainsPanelAndStatusBarNameTheChainAndRetryRerunsItAlone() {
        var status: ServiceSnapshot? = null
        compose.setContent {
            val device = rememberScreenState(store, chain)
            status = computeRunStatus(device)
            ShellContent(device, params)
        }
        // The run holds a chain and a scenario. The panel and the status should both name the
        // chain.
        store.session.enqueue(PendingReport(listOf("chain" to "c-nightly", "scenario" to "s-login"), listOf(standInPhone)))
        settle()
        compose.onNodeWithText("Nightly").assertExists()
        assertEquals("Nightly", status?.title)
        compose.onNodeWithText("Retry").performClick()
        compose.waitUntil(20_000) { history.count { it.title == "Nightly" } == 2 }
        settle()
        // Retry adds a second Nightly run but no second Login run.
        assertEquals(1, history.count { it.title == "Login" }, "Retry reruns the chain shown, not the whole run")
    }

    @Test
    fun aPresetRunsOnEveryChosenOnlineDeviceOnlyWhileThePlanAllowsIt() {
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s-login"))), null)
        val tablet = ConnectedDevice("emulator-5556", "Pixel Tablet", DevicePlatform.ANDROID)
        // The third device is offline, so it is not listed.
        home(SuiteEditorState(), listOf(standInPhone, tablet, tablet.copy(serial = "off", displayName = "Old", isOnline = false)))
        compose.onNodeWithText("Old").assertDoesNotExist()
        compose.onNodeWithText("Pixel Tablet").performClick()
        try {
            // With no license and no trial days, the plan gate blocks a run on several devices.
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
            compose.onNodeWithTag("home.preset.run.Smoke").performClick()
            compose.waitForIdle()
            assertTrue(history.isEmpty() && !store.session.isBusy(), "the plan gate keeps several devices closed")
            // Three trial days open the gate, and the preset then runs once on each picked device.
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 3))
            compose.onNodeWithTag("home.preset.run.Smoke").performClick()
            compose.waitUntil(20_000) { history.size == 2 }
            assertEquals(listOf("Pixel 8", "Pixel Tablet"), history.map { it.target })
        } finally {
            // Entitlements are global, so they go back to the closed plan whatever happens.
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        }
    }

    @Test
    fun aRunPresetStopsAtTheFirstFailureAndHoldsEachItemToItsTimeLimit() {
        val all = listOf("scenario" to "s-checkout", "scenario" to "s-login")
        val controller = RunController(RunResult.create(RunRequest(null, null, emptySet(), emptyList()), null, all, standInPhone))
        // Under Strict the run stops after Checkout fails, and Login never starts.
        controller.applyPreset(PresetRecord("Strict", SortOrder.DEFAULT, null, 0, false, true, 60, null))
        assertTrue(store.session.enqueue(controller.report()!!))
        compose.waitUntil(20_000) { !store.session.isBusy() }
        assertEquals(listOf("Checkout"), history.map { it.title })

        slowLogin()
        // Quick gives each item one second. Checkout fails at pay, and the slowed Login is stopped
        // at the limit.
        controller.applyPreset(PresetRecord("Quick", SortOrder.DEFAULT, null, 0, false, false, 1, null))
        assertTrue(store.session.enqueue(controller.report()!!))
        compose.waitUntil(20_000) { !store.session.isBusy() }
        assertEquals(listOf(RunState.FAILED, RunState.FAILED), history.drop(1).map { it.state })
        assertEquals("Stopped at the time limit (1s).", store.session.currentFlow.value?.message())
        // No flow may still be marked as running after the stop.
        assertTrue(store.session.flowRuns.value.values.none { it.status() == RunState.RUNNING })
    }

    @Test
    fun aTimeLimitSetInAPresetsFormStopsALongerScenario() {
        val editor = SuiteEditorState()
        slowLogin()
        compose.setContent {
            device = rememberScreenState(store, chain).copy(devices = listOf(standInPhone), selectedDevice = standInPhone)
            PresetDialogHost(device, editor, store)
            if (editor.runDialogOpen) RunScenarios(device, editor, params)
        }
        // Opens a new preset form. Its first text field takes the name and its second the time
        // limit in seconds.
        compose.runOnIdle { createDeviceActions(editor, store).onNew() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Quick")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("1")
        compose.onNodeWithText("Pixel 8").performClick()
        compose.onNodeWithText("Save").performClick()
        // Opens the run dialog for Login under the new preset.
        compose.runOnIdle { editor.show("Login", "Quick") }
        compose.onNodeWithText("Run Login").performClick()
        compose.waitUntil(20_000) { history.isNotEmpty() && !store.session.isBusy() }
        assertEquals(listOf("Login" to RunState.FAILED), history.map { it.title to it.state })
        assertEquals("Stopped at the time limit (1s).", store.session.currentFlow.value?.message())
    }

    @Test
    fun animationScalesAreZeroDuringARunAndPutBackAfter() {
        // The stub device directory named by the environment holds the phone's global settings as
        // files, one per key.
        val phone = File(System.getenv("DEVTOOL_STUB_DEVICES"), "android/${standInPhone.serial}")
        val settings = File(phone, "settings/global").apply { mkdirs() }
        val keys = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        // Starts every scale at 0.5 so both the zeroing and the restore can be seen.
        keys.forEach { File(settings, it).writeText("0.5") }
        fun scales() = keys.map { File(settings, it).readText() }
        slowLogin()
        AnimationScaleStore.setDisabled(true)
        try {
            assertTrue(store.session.enqueue(PendingReport(listOf("scenario" to "s-login"), listOf(standInPhone))))
            // Waits until Login is running, which the slowed flow keeps going long enough to
            // check.
            compose.waitUntil(20_000) { store.session.flowRuns.value["login"]?.status() == RunState.RUNNING }
            assertEquals(listOf("0", "0", "0"), scales())
            compose.waitUntil(20_000) { !store.session.isBusy() }
            assertEquals(listOf("0.5", "0.5", "0.5"), scales())
        } finally {
            // The setting is global and the stub phone files are deleted, so later tests start
            // clean.
            AnimationScaleStore.setDisabled(false)
            phone.deleteRecursively()
        }
    }

    @Test
    fun aStrengthCheckSumsUpWhatItCaughtAndAddsNoRunToItsTargetsHistory() {
        compose.setContent {
            device = rememberScreenState(store, chain).copy(selectedDevice = standInPhone)
            StrengthCheckDialogs(device, store)
        }
        // device is set by the first composition, so commands can only be read after setContent.
        val commands = device.commands
        try {
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 3))
            commands.onScenario("s-login")
            compose.onNodeWithText("Start check").performClick()
            compose.waitUntil(20_000) { store.checks.latest() != null }
            // Neither of the two mutations was caught, and the missed list names the one without
            // step 2.
            compose.onNodeWithText("0 of 2 mutations caught").assertExists()
            compose.onNodeWithText("Missed: login without step 2 (tap \"Sign in\")").assertExists()
            // The check's own runs stay out of the session history.
            assertTrue(history.isEmpty(), "the check's runs are not its target's")

            compose.onNodeWithText("Close").performClick()
            commands.onScenario("s-checkout")
            compose.onNodeWithText("Start check").performClick()
            compose.waitUntil(20_000) { store.checks.checks.size == 2 }
            // Checkout already fails unchanged, so the check refuses to measure it.
            compose.onNodeWithText("The run fails as written: fix it before measuring it.", substring = true).assertExists()

            compose.onNodeWithText("Close").performClick()
            // Opening Login's history shows its last check result and, with no runs, the empty
            // note.
            commands.onHistory("s-login", "Login")
            compose.onNodeWithText("0 of 2 mutations caught").assertExists()
            compose.onNodeWithText("No runs yet.").assertExists()
            compose.onNodeWithText("Close").performClick()

            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
            // With the trial over, check returns false instead of starting.
            assertTrue(!store.session.check(ScenarioEditor.Mode.UNIT, "login", standInPhone, store.checks), "the plan gate keeps checks closed")
        } finally {
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        }
    }
}
