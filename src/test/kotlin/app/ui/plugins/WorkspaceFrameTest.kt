package app.ui.plugins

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
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class WorkspaceFrameTest {
    @get:Rule
    val compose = createComposeRule()

    private fun showWorkspace(store: AppStore) {
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        compose.setContent {
            PluginScreen(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), {}, ProjectRepository { _, _ -> }, {}, NavigationActions())
        }
        compose.waitForIdle()
    }

    private fun flowsShowing() = compose.onAllNodesWithText("Checkout").fetchSemanticsNodes().isNotEmpty()

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theScreensAreTabsOrARailAsTheSettingSaysAndAPluginThatIsOnHasOne() {
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("plugin.json"))
                zip.write("""{"id":"probe","name":"Probe","description":"","version":"1.0.0","category":"Devices"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("probe", zip)
        try {
            showWorkspace(openRunProject())
            val tab = { label: String -> compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag("workspace.tabs"))) }
            tab("Flows").performClick()
            compose.waitUntil(20_000) { flowsShowing() }
            tab("Probe").performClick()
            compose.waitUntil(20_000) { shown("shell.pluginTab") }

            AppearanceStore.reset()
            compose.waitUntil(10_000) { shown("workspace.rail") }
            assertEquals(false, shown("workspace.tabs"))
            compose.onNode(hasContentDescription("Flows") and hasAnyAncestor(hasTestTag("workspace.rail"))).performClick()
            compose.waitUntil(20_000) { flowsShowing() }
        } finally {
            AppearanceStore.setNavigation(DeviceEvent.TOP)
            PluginRegistry.uninstall("probe")
        }
    }

    @Test
    fun theOpenUnitsInspectorAndCommandsFollowTheirTogglesAndReformatTidiesIt() {
        val store = openRunProject()
        val login = store.units.value.first { it.id == "login" }.file
        login.writeText("  launchApp  \n\n\n\ntap \"Sign in\"\t\n\n")
        showWorkspace(store)
        assertEquals(null, EffectBus.listener()!!.execute("unit:login"))
        compose.waitUntil(20_000) { shown("workspace.inspector") && shown("workspace.commands") }

        ActionDispatcher.dispatch(ActionId.RECORD_TIMESTAMP)
        compose.waitUntil(10_000) { login.readText() == "launchApp\n\ntap \"Sign in\"\n" }

        ActionDispatcher.dispatch(ActionId.TOGGLE_EXPANDED)
        compose.waitUntil(10_000) { !shown("workspace.inspector") }
        compose.onNodeWithTag("workspace.commands").assertExists()
        compose.onNode(hasText("Go to Home") and hasAnyAncestor(hasTestTag("workspace.commands"))).performClick()
        compose.waitUntil(10_000) { !flowsShowing() }

        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        ActionDispatcher.dispatch(ActionId.TOGGLE_VISIBLE)
        compose.waitUntil(10_000) { flowsShowing() && !shown("workspace.commands") }
    }

    @Test
    fun withNoProjectOpenTheHomesMenusOpenSettingsOnThePageAsked() {
        File(AppPaths.dataDir, "projects.json").delete()
        compose.setContent {
            ProjectsScreen(
                ChainStore(object : EventSource { override val events = EventFlows.events() }),
                null, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> },
            )
        }
        compose.waitForIdle()
        ActionDispatcher.dispatch(ActionId.OPEN_APPEARANCE)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Theme, navigation and text size", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
