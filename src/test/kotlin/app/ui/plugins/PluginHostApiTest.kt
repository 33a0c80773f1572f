/*
 * Checks PluginSuiteRunner, which turns the project's presets into suites for the plugin API.
 * suiteSummaries makes one ProjectSuite per preset, with a count of its targets that still
 * resolve. runSuite and runTaggedSuite return a failed Result carrying a reason when a run can't
 * start, and a success once a run has been queued on the session. refusal reads that reason.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.ProjectSuite
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** What the host API's suites calls reach: the project's presets as suites, run on one device. */
class PluginHostApiTest {
    /**
     * Null when the Result succeeded.
     */
    private fun Result<Unit>.refusal() = exceptionOrNull()?.message

    @Test
    fun suitesAreListedAndARunGoesOnlyToAnOnlineDevice() {
        val store = openRunProject()
        // Smoke tags one existing pipeline and one chain id the project lacks; only the pipeline
        // counts, so its summary reads 1.
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s-login"), PresetRef(PresetKind.Chain, "gone"))), null)
        store.presetStore.matches(LinkItem("Empty", null, emptyList()), null)
        assertEquals(listOf(ProjectSuite("Smoke", 1), ProjectSuite("Empty", 0)), PluginSuiteRunner.suiteSummaries(store))

        // Stand-in adb devices: one online, one waiting for the user to allow it.
        val root = File(System.getenv("DEVTOOL_STUB_DEVICES") ?: error("the tests run with stubs/ on PATH"))
        root.deleteRecursively()
        for ((serial, state) in listOf("R58M" to "device", "ZY22" to "unauthorized")) {
            File(root, "android/$serial").apply { mkdirs() }.let { File(it, "state").writeText(state); File(it, "model").writeText(serial) }
        }
        // Waits until DeviceStore has reread the devices, before runSuite looks the serial up.
        runBlocking { DeviceStore.refresh().join() }
        // An unauthorized device and an unknown serial get the same refusal.
        assertEquals("the device isn't connected", PluginSuiteRunner.runSuite(store, "Smoke", "ZY22").refusal())
        assertEquals("the device isn't connected", PluginSuiteRunner.runSuite(store, "Smoke", "elsewhere").refusal())
        assertEquals("there is no suite named \"Gone\" any more", PluginSuiteRunner.runSuite(store, "Gone", "R58M").refusal())
        assertEquals("suite \"Empty\" has nothing tagged for it", PluginSuiteRunner.runSuite(store, "Empty", "R58M").refusal())

        assertTrue(PluginSuiteRunner.runSuite(store, "Smoke", "R58M").isSuccess)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds until the session is idle, then expects the
        // current flow to have passed.
        while (store.session.isBusy() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(RunState.PASSED, store.session.currentFlow.value?.status())
    }

    @Test
    fun aRunningScenarioOrChainWinsOverEveryOtherRefusal() {
        val state = PresetState(emptyList(), emptyList(), emptyList(), emptyList())
        // Nothing else is valid here: no presets, an unknown suite and an unknown device. Even so,
        // the blocked message is the one returned.
        val refused = PluginSuiteRunner.runTaggedSuite(state, emptyList(), "Gone", "x", blocked = "a chain is running")
        assertEquals("a chain is running", refused.exceptionOrNull()?.message)
    }
}
