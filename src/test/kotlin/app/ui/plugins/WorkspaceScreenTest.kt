package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkspaceScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private fun flowsShowing() = compose.onAllNodesWithText("Checkout").fetchSemanticsNodes().isNotEmpty() &&
        compose.onAllNodesWithText("Scenarios and chains").fetchSemanticsNodes().isEmpty()

    private fun showWorkspace(store: AppStore) {
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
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

        // The menu's Go to Flows shows the flows screen: the pipelines panel with the project's scenarios.
        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        compose.waitUntil(20_000) { flowsShowing() }
        compose.onNodeWithText("Nightly").assertExists()

        // While a run is going an action is dropped, and not carried out once the run ends.
        store.units.value.first { it.id == "login" }.file.writeText("tap\n".repeat(80))
        assertTrue(store.session.enqueue(PendingReport(listOf("scenario" to "s-login"), listOf(standInPhone))))
        compose.waitUntil(20_000) { store.session.snapshot.value.isBusy() }
        ActionDispatcher.dispatch(ActionId.GO_HOME)
        compose.waitUntil(10_000) { !store.session.snapshot.value.isBusy() }
        compose.waitForIdle()
        assertTrue(flowsShowing())

        ActionDispatcher.dispatch(ActionId.GO_HOME)
        compose.waitUntil(20_000) { !flowsShowing() }
    }

    @Test
    fun aPluginTabOpensThroughTheWorkspacesNavigatorAndClosesWhenThePluginIsTurnedOff() {
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("plugin.json"))
                zip.write("""{"id":"probe","name":"Probe","description":"","version":"1.0.0","category":"Devices"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("probe", zip)
        try {
            showWorkspace(openRunProject())
            assertEquals(null, EffectBus.listener()!!.execute("plugin:probe"))
            compose.waitForIdle()
            compose.onNodeWithTag("shell.pluginTab").assertExists()

            PluginRegistry.clearMark("probe")
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("shell.pluginTab").fetchSemanticsNodes().isEmpty() }
        } finally {
            PluginRegistry.uninstall("probe")
        }
    }
}
