/*
 * Tests the plugin workspace screen as a whole. It covers the screen's bars and central section,
 * actions sent through ActionDispatcher and EffectBus, plugin tabs and the tab or rail layout, the
 * inspector and commands panels, and switching projects under one screen. Each test composes
 * PluginScreen or ProjectsScreen over a project from openRunProject and then waits for the UI,
 * because dispatched actions land asynchronously. flowsShowing is the marker for the Flows screen
 * throughout. Tests that change global stores put them back in finally blocks.
 */
package app.ui.plugins

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkspaceScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Flows counts as showing only when "Checkout" is on screen and "Scenarios and chains" is not.
     * Both conditions must hold.
     */
    private fun flowsShowing() = compose.onAllNodesWithText("Checkout").fetchSemanticsNodes().isNotEmpty() &&
        compose.onAllNodesWithText("Scenarios and chains").fetchSemanticsNodes().isEmpty()

    /**
     * This chain is built on a flow that nothing emits to, so it receives no project events.
     */
    private val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun showWorkspace(store: AppStore) {
        compose.setContent {
            PluginScreen(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), {}, ProjectRepository { _, _ -> }, {}, NavigationActions())
        }
        compose.waitForIdle()
    }

    @Test
    fun theWorkspaceShowsItsBarsAndCarriesOutDispatchedActionsButDropsThemWhileARunIsGoing() {
        val store = openRunProject()
        showWorkspace(store)
        // Top bar, central section and status bar; the central section starts on Home.
        compose.onNodeWithText("Profiles").assertExists()
        compose.onNodeWithTag("workspace.center").assertExists()
        compose.onNodeWithTag("shell.statusBar").assertExists()
        assertTrue(!flowsShowing())

        // The menu's Go to Flows shows the flows screen: the project tree and the pipelines panel with the project's scenarios.
        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        compose.waitUntil(20_000) { flowsShowing() }
        // Nightly appears twice, once in the project tree and once in the pipelines panel.
        compose.onAllNodesWithText("Nightly").assertCountEquals(2)

        // While a run is going an action is dropped, and not carried out once the run ends.
        store.units.value.first { it.id == "login" }.file.writeText("tap\n".repeat(80))
        // enqueue must accept the report for the run to start.
        assertTrue(store.session.enqueue(PendingReport(listOf("scenario" to "s-login"), listOf(standInPhone))))
        compose.waitUntil(20_000) { store.session.snapshot.value.isBusy() }
        // GO_HOME is sent during the run. Flows is still showing after the run ends, which shows
        // the action was dropped and not queued.
        ActionDispatcher.dispatch(ActionId.GO_HOME)
        compose.waitUntil(10_000) { !store.session.snapshot.value.isBusy() }
        compose.waitForIdle()
        assertTrue(flowsShowing())

        // The same action sent once the run has finished is carried out.
        ActionDispatcher.dispatch(ActionId.GO_HOME)
        compose.waitUntil(20_000) { !flowsShowing() }
    }

    @Test
    fun aPluginTabOpensThroughTheWorkspacesNavigatorAndClosesWhenThePluginIsTurnedOff() {
        // Builds a plugin archive in memory that holds only plugin.json, so that the plugin gets a
        // tab.
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("plugin.json"))
                zip.write("""{"id":"probe","name":"Probe","description":"","version":"1.0.0","category":"Devices"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("probe", zip)
        try {
            showWorkspace(openRunProject())
            // The screens are tabs on top, a plugin that is on has one; the side setting makes them a rail at once.
            val tab = { label: String -> compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag("workspace.tabs"))) }
            tab("Home").performClick()
            tab("Flows").performClick()
            compose.waitUntil(20_000) { flowsShowing() }
            tab("Probe").performClick()
            compose.waitUntil(20_000) { shown("shell.pluginTab") }
            // After reset the test expects the navigation to be a rail and not tabs. The finally
            // block sets it back to TOP.
            AppearanceStore.reset()
            compose.waitUntil(10_000) { shown("workspace.rail") && !shown("workspace.tabs") }
            compose.onNode(hasContentDescription("Flows") and hasAnyAncestor(hasTestTag("workspace.rail"))).performClick()
            compose.waitUntil(20_000) { flowsShowing() }

            // Executing the plugin command again returns null and leaves its tab open.
            assertEquals(null, EffectBus.listener()!!.execute("plugin:probe"))
            compose.waitForIdle()
            compose.onNodeWithTag("shell.pluginTab").assertExists()

            // Turning the plugin off closes its tab.
            PluginRegistry.clearMark("probe")
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("shell.pluginTab").fetchSemanticsNodes().isEmpty() }
        } finally {
            AppearanceStore.setNavigation(DeviceEvent.TOP)
            PluginRegistry.uninstall("probe")
        }
    }

    @Test
    fun theOpenUnitsInspectorAndCommandsFollowTheirTogglesAndReformatTidiesIt() {
        val store = openRunProject()
        val login = store.units.value.first { it.id == "login" }.file
        // The text has padded lines, a trailing tab and runs of blank lines. The expected result
        // trims each line, keeps one blank line between steps and ends with a single newline.
        login.writeText("  launchApp  \n\n\n\ntap \"Sign in\"\t\n\n")
        showWorkspace(store)
        // Each command returns null, and together they open the login unit, the inspector and the
        // commands panel.
        for (command in listOf("unit:login", "inspector", "commands")) assertEquals(null, EffectBus.listener()!!.execute(command))
        compose.waitUntil(20_000) { shown("workspace.inspector") && shown("workspace.commands") }

        // Dispatching RECORD_TIMESTAMP is expected to rewrite the open unit's file in the tidied
        // form.
        ActionDispatcher.dispatch(ActionId.RECORD_TIMESTAMP)
        compose.waitUntil(10_000) { login.readText() == "launchApp\n\ntap \"Sign in\"\n" }

        // TOGGLE_EXPANDED hides the inspector, and TOGGLE_VISIBLE below hides the commands panel.
        ActionDispatcher.dispatch(ActionId.TOGGLE_EXPANDED)
        compose.waitUntil(10_000) { !shown("workspace.inspector") }
        // The command is clicked inside the commands panel, so a matching label elsewhere is not
        // used.
        compose.onNode(hasText("Go to Home") and hasAnyAncestor(hasTestTag("workspace.commands"))).performClick()
        compose.waitUntil(10_000) { !flowsShowing() }

        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        ActionDispatcher.dispatch(ActionId.TOGGLE_VISIBLE)
        compose.waitUntil(10_000) { flowsShowing() && !shown("workspace.commands") }
        ActionDispatcher.dispatch(ActionId.GO_HOME)
        compose.waitUntil(10_000) { !flowsShowing() }
    }

    @Test
    fun afterAProjectSwitchTheMenusActOnTheProjectOnScreen() {
        val repo = ProjectRepository { _, _ -> }
        // Opens two separate projects. Each name is the active name reported right after that
        // project is opened.
        val stores = List(2) { openRunProject() }
        val names = stores.map { store ->
            repo.openProject(store.units.value.first().file.parentFile).getOrThrow()
            repo.state.value.activeName!!
        }
        // Both projects' stored tabs are reset to Home.
        names.forEach { ToolTabsStore.update(it) { TabsSnapshot() } } // both start on Home
        repo.selectProject(names[0])
        val shown = mutableStateOf(stores[0])
        compose.setContent {
            ProjectsScreen(chain, shown.value, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), repo)
        }
        compose.waitForIdle()
        // The window hands the second project's store to the same workspace screen.
        repo.selectProject(names[1])
        // The shown store changes along with the selected project, as when the window passes the
        // second store to the same screen.
        shown.value = stores[1]
        compose.waitForIdle()
        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        // The dispatch must change the second project's stored tabs to flows, which shows the
        // menus now act on the project on screen.
        compose.waitUntil(10_000) { flowsShowing() && ToolTabsStore.lookup(names[1]).screen == "flows" }
        // Removes both projects from the repository.
        names.forEach(repo::removeProject)
    }
}
