/*
 * Runs the plugins dialog and the plugin runtime against a local marketplace process. Before each
 * test, stubs/LocalServer.java is started on a free port, that port is put in devtool.serverPort,
 * and the plugins folder is emptied with no license and no trial left. After each test the
 * registry is reset, the server is killed and the folder is wiped again. Tests install packages
 * from PluginMarketplace.download or from zips built by zipOf. They then check what
 * PluginRegistry, the dialog and a project's screens show as entitlements, update policy and
 * versions change. openProjectWith opens a project session the way the window does, which the
 * tests that load plugin code rely on.
 */
package app.ui.plugins

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The plugins dialog against the local marketplace (stubs/LocalServer.java, stubs/marketplace). */
class PluginsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * One marketplace process per test, started in startMarketplace and killed in stopMarketplace.
     */
    private lateinit var server: Process

    @Before
    fun startMarketplace() {
        // The folder is wiped before initialize, so no earlier test's installs are loaded.
        File(AppPaths.dataDir, "plugins").deleteRecursively()
        PluginRegistry.initialize(true)
        // With no license and no trial days left, plan-gated plugins start locked.
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        // Runs the server's source file with the current JDK's java launcher; the argument 0 lets
        // it take any free port.
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LocalServer.java", "0")
            .redirectErrorStream(true).start()
        // Blocks until the server prints its listening line and takes the port from it; first
        // throws if the output ends without such a line.
        val port = server.inputStream.bufferedReader().lineSequence().first { it.startsWith("listening on ") }.removePrefix("listening on ")
        System.setProperty("devtool.serverPort", port)
    }

    @After
    fun stopMarketplace() {
        // The registry is reset before the server is killed. The wiped folder is initialized
        // again, so the next test starts from an empty registry.
        PluginRegistry.reset()
        server.destroyForcibly()
        System.clearProperty("devtool.serverPort")
        File(AppPaths.dataDir, "plugins").deleteRecursively()
        PluginRegistry.initialize(true)
    }

    /**
     * Matches by substring, unlike the exact-text helper in PluginSummaryTest.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openDialog() {
        rule.setContent { PluginUninstallDialog.showUninstallDialog(onDismiss = {}) }
        // Profiler appearing means the marketplace list has loaded into the dialog.
        rule.waitUntil(10_000) { shown("Profiler") }
    }

    @Test
    fun theDialogListsTheMarketplaceAndFiltersBySearchAndCategory() {
        openDialog()
        rule.onNodeWithText("Marketplace 6").assertExists()
        // The word appears on more than one node, so the first is taken; Integrations keeps the
        // two integration plugins and hides Profiler.
        rule.onAllNodesWithText("Integrations")[0].performClick()
        rule.waitForIdle()
        assertTrue(shown("Build Artifacts") && shown("Test Cases"))
        assertFalse(shown("Profiler"))
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithTag("plugins.list").assertExists()
        // The dialog's only text field is the search box; "cpu" keeps Profiler and hides Network
        // Log.
        rule.onNode(hasSetTextAction()).performTextInput("cpu")
        rule.waitForIdle()
        assertTrue(shown("Profiler"))
        assertFalse(shown("Network Log"))
    }

    @Test
    fun installFromTheMarketplaceTurnOffAndOnThenUninstallOnlyAfterConfirming() {
        openDialog()
        rule.onNodeWithText("Profiler").performClick()
        // The install button's label continues after the separator, so it is matched by substring.
        rule.onNodeWithText("Install · ", substring = true).performClick()
        // The registry gets the plugin first; the Installed tab's count follows later, so each
        // gets its own wait.
        rule.waitUntil(10_000) { PluginRegistry.isInstalled("profiler") }
        rule.waitUntil(20_000) { shown("Installed 1") }
        assertEquals(listOf("profiler"), PluginRegistry.plugins.value.map { it.id })

        // plugins lists only enabled plugins: Enabled off empties it while isInstalled stays true,
        // and on again restores it.
        rule.onNodeWithText("Enabled").performClick()
        rule.waitForIdle()
        assertTrue(PluginRegistry.plugins.value.isEmpty())
        rule.onNodeWithText("Enabled").performClick()
        rule.waitForIdle()
        assertEquals(listOf("profiler"), PluginRegistry.plugins.value.map { it.id })

        // Uninstall asks for confirmation: Cancel leaves the plugin installed, and the last node
        // reading Uninstall is the confirming button.
        rule.onNodeWithText("Uninstall").performClick()
        rule.onNodeWithText("Uninstall profiler?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        assertTrue(PluginRegistry.isInstalled("profiler"))
        rule.onNodeWithText("Uninstall").performClick()
        rule.onAllNodesWithText("Uninstall").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForIdle()
        assertFalse(PluginRegistry.isInstalled("profiler"))
        // Uninstalling also removes the plugin's folder under the data directory.
        assertFalse(File(AppPaths.dataDir, "plugins/profiler").exists())
        assertTrue(PluginRegistry.plugins.value.isEmpty())
    }

    @Test
    fun aPlanGatedPluginStaysLockedWithoutALicense() {
        openDialog()
        rule.onNode(hasSetTextAction()).performTextInput("test cases")
        // Opening the plan-gated plugin shows the locked view with Upgrade and no install button.
        rule.onAllNodesWithText("Test Cases")[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("plugins.locked").assertExists()
        rule.onNodeWithText("Upgrade").assertExists()
        assertFalse(shown("Install · "))

        // Even installed by hand, it mounts no tab and can't be turned on.
        PluginRegistry.install("zephyr", PluginMarketplace.download("zephyr") {})
        assertTrue(PluginRegistry.plugins.value.none { it.id == "zephyr" })
        // A trial day left lists it, and ending the trial removes it again; PluginPolicy names the
        // same plan in both states.
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 3))
        assertTrue(PluginRegistry.plugins.value.any { it.id == "zephyr" })
        assertEquals("Team plan", PluginPolicy.trialPlan("zephyr"))
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        assertTrue(PluginRegistry.plugins.value.none { it.id == "zephyr" })
        assertEquals("Team plan", PluginPolicy.lockedPlan("zephyr"))
    }

    @Test
    fun anUnreachableMarketplaceShowsWhyAndListsOnlyWhatIsInstalled() {
        // Installed while the server runs; the process is then killed and awaited, so the dialog's
        // fetch fails.
        PluginRegistry.install("network", PluginMarketplace.download("network") {})
        server.destroyForcibly().waitFor()
        rule.setContent { PluginUninstallDialog.showUninstallDialog(onDismiss = {}) }
        rule.waitUntil(10_000) { shown("Couldn't load the marketplace") }
        rule.onNodeWithTag("plugins.error").assertExists()
        // The installed network plugin is still listed under its display name.
        assertTrue(shown("Network Log"))
    }

    @Test
    fun anOlderInstalledVersionIsOfferedTheMarketplacesAndUpdatesToIt() {
        // An older version is installed from a local zip, and fetch loads the marketplace so
        // PluginDialogState can compare versions.
        PluginRegistry.install("profiler", zipOf("profiler", "0.1.0"))
        val store = PluginDialogState()
        PluginMarketplace.fetch()
        // The marketplace's 0.9.0 beats the installed 0.1.0; network isn't installed, so nothing
        // is offered for it.
        assertEquals("0.9.0", store.updateVersionOf("profiler"))
        assertEquals(null, store.updateVersionOf("network"))
        // requestUpdate downloads the marketplace version; the download map empties once that has
        // finished.
        PluginActionController(store).requestUpdate(PluginItem.Local(PluginRegistry.descriptorOf("profiler")!!, null))
        rule.waitUntil(10_000) { store.downloading.value.isEmpty() }
        assertEquals("0.9.0", PluginRegistry.descriptorOf("profiler")?.version)
        assertEquals(null, store.updateVersionOf("profiler"))
        // A newer installed version is offered nothing; updating a plugin that is off leaves it off.
        PluginRegistry.clearMark("profiler")
        PluginRegistry.install("profiler", zipOf("profiler", "1.0.0"))
        assertEquals(null, store.updateVersionOf("profiler"))
        assertFalse(PluginRegistry.currentValue("profiler"))
    }

    @Test
    fun aPackageHoldingAnotherPluginIsRefusedAndNothingIsInstalled() {
        // The requested id and the id inside the package differ: install throws, and neither id
        // ends up installed.
        val error = runCatching { PluginRegistry.install("network", zipOf("profiler", "1.0.0")) }.exceptionOrNull()
        assertEquals("the package holds profiler, not network", error?.message)
        assertFalse(PluginRegistry.isInstalled("network") || PluginRegistry.isInstalled("profiler"))
    }

    /**
     * A package holding only plugin.json with the given id and version, in the Devices category.
     */
    private fun zipOf(id: String, version: String): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("plugin.json"))
            zip.write("""{"id":"$id","name":"$id","description":"","version":"$version","category":"Devices"}""".toByteArray())
        }
        return bytes.toByteArray()
    }

    @Test
    fun anInstalledPluginsTabShowsItsPage() {
        PluginRegistry.install("network", PluginMarketplace.download("network") {})
        rule.setContent { PluginTabScreen("network") }
        rule.onNodeWithTag("plugins.page").assertExists()
        assertTrue(shown("Network Log records each HTTP call"))
        PluginRegistry.uninstall("network")
        rule.waitUntil(20_000) { shown("Plugin unavailable") }
    }

    /**
     * Shared by openProjectWith and by the assistant bridge test, which reads the editor's
     * settings fields after a command.
     */
    private val tabs = TabsState(TabsSnapshot(), false)
    private val editor = SuiteEditorState()

    /** Installs [id] from the marketplace while the trial runs, and opens a project as the window does, with its screen. */
    private fun openProjectWith(id: String): AppStore {
        // A running trial lets plan-gated plugins load for the project.
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 3))
        PluginRegistry.install(id, PluginMarketplace.download(id) {})
        // nanoTime keeps each test's project name unique.
        val name = "plugged${System.nanoTime()}"
        ProjectRepository { _, _ -> }.createProject(name, Files.createTempDirectory("plugged").toFile())
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        var opened: AppStore? = null
        rule.setContent {
            // rememberSession can be null at first; setContent then returns early and opened stays
            // null until the session exists.
            val store = rememberSession(name) {}?.also { SessionEffect(it) }?.workspace ?: return@setContent
            opened = store
            val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
            // The flow screen and the plugin's tab are composed side by side, as the window shows
            // them.
            FlowScreen(tabs, editor, rememberScreenState(store, chain), params, emptyList(), null)
            PluginTabScreen(id)
        }
        rule.waitUntil(20_000) { opened != null }
        return opened!!
    }

    @Test
    fun aPluginWithCodeRunsForTheOpenProjectListsItsSuitesAndRunsOneUntilItsPlanLocks() {
        // Sets up one online device, R58M, and waits for DeviceStore to see it before the plugin
        // loads.
        val root = File(System.getenv("DEVTOOL_STUB_DEVICES") ?: error("the tests run with stubs/ on PATH"))
        root.deleteRecursively()
        File(root, "android/R58M").apply { mkdirs() }.let { File(it, "state").writeText("device"); File(it, "model").writeText("R58M") }
        runBlocking { DeviceStore.refresh().join() }
        val store = openProjectWith("zephyr")
        // isLoaded turns true once the plugin's code is running for the project.
        rule.waitUntil(20_000) { PluginRegistry.state.value.pluginFor("zephyr").isLoaded }
        val scenario = store.addScenario("Login", emptyList())
        // Tags the new scenario under preset Smoke; Refresh makes the plugin's page list the suite
        // with its count.
        store.presetStore.matches(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, scenario.id))), null)
        rule.onNodeWithText("Refresh").performClick()
        rule.waitUntil(10_000) { shown("Smoke · 1 tagged") }
        rule.onNodeWithText("Run Smoke").performClick()
        rule.waitUntil(10_000) { shown("Started Smoke on R58M.") }
        rule.waitUntil(20_000) { store.session.currentFlow.value?.status() == RunState.PASSED }

        // Ending the trial unloads the plugin at once, and its page then drops the Run button.
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        assertFalse(PluginRegistry.state.value.pluginFor("zephyr").isLoaded)
        rule.waitUntil(10_000) { !shown("Run Smoke") }
    }

    @Test
    fun aScenarioThePluginMakesThroughItsContextOpensInTheEditor() {
        val store = openProjectWith("zephyr")
        // The projects home the window shows around the workspace.
        val home = ProjectSelectionListener(ProjectRepository { _, _ -> }).also(EffectBus::addListener)
        rule.waitUntil(20_000) { PluginRegistry.state.value.pluginFor("zephyr").isLoaded }
        store.presetStore.matches(LinkItem("Release", null, emptyList()), null)
        rule.onNodeWithText("Refresh").performClick()
        // The plugin's button makes a scenario named "Release case", which the editor then opens
        // on the Flows screen.
        rule.onNodeWithText("Scenario for Release").performClick()
        val made = store.scenarios.value.single { it.name == "Release case" }
        rule.waitUntil(10_000) { tabs.selection == PipelineSelection.PipelineRef(made.id) }
        assertEquals(Screen.Flows, tabs.screen)
        EffectBus.removeListener(home)
    }

    @Test
    fun theKillSwitchLetsARunningPluginGoTillItIsOff() {
        // Binding and closing a ServerSocket yields a free port; the test expects the mcp plugin
        // to accept connections on it.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("devtool.mcpPort", "$port")
        openProjectWith("mcp")
        // True when a connection to that port can be opened.
        fun answers() = runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess
        rule.waitUntil(20_000) { answers() }
        // The kill switch must unload the plugin and close its port. The finally block turns the
        // switch off again, after which the port answers again.
        UpdatePolicyStore.update { it.copy(killSwitch = true) }
        try {
            assertFalse(PluginRegistry.state.value.pluginFor("mcp").isLoaded || answers())
        } finally {
            UpdatePolicyStore.update { it.copy(killSwitch = false) }
            System.clearProperty("devtool.mcpPort")
        }
        assertTrue(answers())
    }

    @Test
    fun aCommandSentToTheAssistantBridgeOpensItsDestinationAndAnUnknownOneGetsTheNavigatorsError() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("devtool.mcpPort", "$port")
        openProjectWith("mcp")
        val deadline = System.currentTimeMillis() + 20_000
        var socket: Socket? = null
        // Retries every 100 ms for up to 20 seconds until the plugin accepts a connection;
        // socket!! fails the test if it never did.
        while (socket == null && System.currentTimeMillis() < deadline) {
            socket = runCatching { Socket(InetAddress.getLoopbackAddress(), port) }.getOrElse { Thread.sleep(100); null }
        }
        socket!!.use {
            val input = it.getInputStream().bufferedReader()
            val output = it.getOutputStream().bufferedWriter()
            // One command per line, one reply line per command.
            fun send(command: String): String = output.run { write(command + "\n"); flush(); input.readLine() }
            // ui_destinations answers with the destination ids; a served command answers "ok", and
            // a refused one answers "error: " followed by the navigator's message.
            assertTrue("\"id\":\"settings:storage\"" in send("ui_destinations"))
            assertEquals("ok", send("settings:storage"))
            rule.waitForIdle()
            assertTrue(editor.tab == "storage" && editor.settingsOpen)
            assertEquals("error: Unknown destination 'nowhere'. Call ui_destinations.", send("nowhere"))
        }
        System.clearProperty("devtool.mcpPort")
    }

    @Test
    fun theNetworkPluginsLinkIsOffOnceTheTrialEndsThePolicyTurnsItOffOrItIsOutdatedAfterARestart() {
        // With the trial on, installing network turns NetworkState on; ending the trial turns it
        // off and currentValue reports false.
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 3))
        PluginRegistry.install("network", PluginMarketplace.download("network") {})
        rule.waitUntil(10_000) { NetworkState.networkState.value }
        PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
        rule.waitUntil(10_000) { !NetworkState.networkState.value }
        assertFalse(PluginRegistry.currentValue("network"))

        PluginRegistry.setEntitlements(Entitlements(licensed = true, trialDaysLeft = 0))
        // A license is not enough while the policy disables the plugin; the default policy turns
        // it back on.
        UpdatePolicyStore.update { it.copy(disabledPlugins = setOf("network")) }
        assertFalse(PluginRegistry.currentValue("network"))
        UpdatePolicyStore.update { UpdatePolicy() }
        assertTrue(PluginRegistry.currentValue("network"))

        // Marked as having a new version: after the restart it stays off until it is updated.
        PluginRegistry.markOutdated(listOf("network"))
        PluginRegistry.initialize(true)
        assertFalse(PluginRegistry.currentValue("network"))
        PluginRegistry.install("network", PluginMarketplace.download("network") {})
        assertTrue(PluginRegistry.currentValue("network"))
        PluginRegistry.initialize(true)
        assertTrue(PluginRegistry.currentValue("network"))
    }
}
