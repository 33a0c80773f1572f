/*
 * Checks the rules behind the run screens without composing anything. The tests cover where the
 * floating panel goes, how the shell panel state is built from a session snapshot, which runs the
 * session refuses, and how failed steps and preset refs are matched. Each test compares its
 * results to exact expected values.
 */
package app.ui.plugins

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class RunRulesTest {
    @Test
    fun theFloatingPanelSitsAboveItsLauncherElseBelowAndStaysInside() {
        val parent = IntSize(1000, 800)
        val panel = IntSize(300, 200)
        // With no launcher the panel sits 24 in from the bottom right: 1000 - 300 - 24 = 676 and
        // 800 - 200 - 24 = 576.
        assertEquals(IntOffset(676, 576), FloatingPlacement.place(parent, panel, null, 12, 24), "no launcher: bottom right")
        // Above the launcher with a 12 gap, 700 - 12 - 200 = 488. The panel's right edge lines up
        // with the launcher's: 900 - 300 = 600.
        assertEquals(IntOffset(600, 488), FloatingPlacement.place(parent, panel, IntRect(800, 700, 900, 720), 12, 24))
        // Above would give 30 - 12 - 200, which is below zero, so the panel goes below at 50 + 12
        // = 62. Its x of 100 - 300 would also be negative, so it is held at the 24 margin.
        assertEquals(IntOffset(24, 62), FloatingPlacement.place(parent, panel, IntRect(0, 30, 100, 50), 12, 24), "below, kept off the left edge")
    }

    @Test
    fun thePanelStateReadsTheSessionSnapshot() {
        assertNull(ShellStateFactory.create(ShellSnapshot(), 0))
        val running = ShellSnapshot(busy = true, title = "Checkout", state = RunState.RUNNING, current = 2, total = 3, startedAt = 1_000)
        // Elapsed time is now minus startedAt, 6 500 - 1 000 = 5 500 ms, shown in whole seconds as
        // 5s.
        assertEquals(ShellState("Checkout", RunState.RUNNING, "2 / 3 \u00b7 running \u00b7 5s", null), ShellStateFactory.create(running, 6_500))
        val failed = RunReport("r1", "Checkout", "Pixel 8", RunState.FAILED, 1_000, 4_000)
        val ended = running.copy(busy = false, state = RunState.FAILED, finishedAt = 4_000, lastReport = failed)
        assertEquals(failed, ShellStateFactory.create(ended, 99_000)?.failedReport)
        // Once finished, the time is finishedAt minus startedAt, 3s, whatever the current time.
        assertEquals("2 / 3 \u00b7 failed \u00b7 3s", ShellStateFactory.create(ended, 99_000)?.progress)
        // failedReport follows the snapshot's state, so it is null under PASSED even though
        // lastReport is a failed report.
        assertNull(ShellStateFactory.create(ended.copy(state = RunState.PASSED), 0)?.failedReport)
    }

    @Test
    fun theSessionRefusesEmptyRunsAndARetryBeforeAnyRun() {
        val store = openRunProject()
        assertFalse(store.session.enqueue(PendingReport(emptyList(), listOf(standInPhone))))
        assertFalse(store.session.enqueue(PendingReport(listOf("scenario" to "s-login"), emptyList())))
        store.session.retryScenario("s-login")
        assertFalse(store.session.isBusy())
        assertNull(store.session.phase.value)
    }

    @Test
    fun stepsAndPresetEntriesAreMatchedByPlaceAndByWhatStillExists() {
        val steps = listOf("login", "pay", "login")
        val states = mapOf(
            SlotKeyFactory.scenarioStepKey(0, "login") to BindingItem(RunState.PASSED),
            SlotKeyFactory.scenarioStepKey(2, "login") to BindingItem(RunState.FAILED),
        )
        // Steps are keyed by index and name, so the FAILED entry at index 2 picks the second login
        // even though index 0 has the same name.
        assertEquals(2, indexOfFailedStep(steps, states), "the second login, not the first")
        assertNull(indexOfFailedStep(steps, states - SlotKeyFactory.scenarioStepKey(2, "login")))

        val state = PresetState(emptyList(), listOf(ScenarioPreset("s1", "Login")), emptyList(), emptyList())
        val preset = LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s1"), PresetRef(PresetKind.Pipeline, "gone")))
        // The ref to "gone" names no scenario in the state, so it is dropped.
        assertEquals(listOf(PresetRef(PresetKind.Pipeline, "s1")), PresetFilter.refsFor(preset, state))
        assertEquals("scenario", KeyNormalizer.normalize(PresetKind.Pipeline.name))
    }
}
