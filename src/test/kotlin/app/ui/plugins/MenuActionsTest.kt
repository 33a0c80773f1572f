/*
 * Provides openTestStore, which opens an AppStore on a project folder and keeps its index and view
 * files beside that folder. The tests check that dispatchAction makes the expected change for
 * every ActionId, each from the same starting tabs. They also check that RECORD_TIMESTAMP stamps
 * the editor only on Flows with a flow selected. A screen state comes from composing
 * rememberScreenState, then waiting for idle so the store has scanned.
 */
package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Opens a store on the project folder [root], its index and view state beside it. */
internal fun openTestStore(root: File): AppStore = AppStore(
    scenarios = root,
    workflows = File(root, AppStore.PROJECT_FILE),
    projectName = { root.name },
    paramProfiles = { emptyList<ReportState>() },
    selectedProfile = { ReportState("Default") },
    translations = { SummaryState() },
    catalog = { ParamCatalog(emptyList(), emptyMap(), "Default") },
    projectRoot = { root.path },
    currentLink = { null },
    storageRoots = File(root.parentFile, "${root.name}-index.json"),
    storageKv = File(root.parentFile, "${root.name}-view.json"),
    initialProject = root.name,
)

class MenuActionsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun eachActionMakesItsStateChange() {
        val root = Files.createTempDirectory("menu").toFile().resolve("shop")
        File(root, "smoke").mkdirs()
        File(root, "smoke/login.ds").writeText("open app\n")
        val store = openTestStore(root)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        lateinit var device: DeviceState
        // The screen state is captured from composition. waitForIdle lets the store scan, so units
        // holds the single login flow.
        compose.setContent { device = rememberScreenState(store, chain) }
        compose.waitForIdle()
        val flow = store.units.value.single()

        // Each action starts from two open tabs, the flow selected, on the Home screen.
        val table: Map<ActionId, (TabsState, SuiteEditorState) -> Boolean> = mapOf(
            ActionId.OPEN_DIALOG to { _, e -> e.paletteOpen },
            ActionId.NEW_FLOW to { _, e -> e.newFlowOpen && e.folderDraft == "smoke" && e.nameDraft == "login" },
            ActionId.SYNC_SELECTION to { t, _ -> t.tabs == listOf("other") && t.selection == PipelineSelection.FlowRef("other") },
            ActionId.TOGGLE_EXPANDED to { t, _ -> !t.panelExpanded },
            ActionId.TOGGLE_VISIBLE to { t, _ -> !t.asideVisible },
            ActionId.TOGGLE_PANEL to { t, _ -> t.consoleExpanded && t.screen == Screen.Flows },
            ActionId.OPEN_APPEARANCE to { _, e -> e.tab == "appearance" && e.settingsOpen },
            ActionId.OPEN_SHORTCUTS to { _, e -> e.tab == "shortcuts" && e.settingsOpen },
            ActionId.RESET_APPEARANCE to { _, _ -> AppearanceStore.state().value.layout == DeviceEvent.SIDE },
            ActionId.GO_HOME to { t, _ -> t.screen == Screen.Home },
            ActionId.GO_FLOWS to { t, _ -> t.screen == Screen.Flows },
            ActionId.RECORD_TIMESTAMP to { _, e -> e.endTime == null },
            ActionId.RESET_AND_RUN to { t, _ -> t.screen == Screen.Flows && t.tabs == listOf("other") && t.split.items == listOf(flow.id) },
        )
        // The table must cover every ActionId, so a new action fails here until it gets a check.
        assertEquals(ActionId.entries.toSet(), table.keys)
        for ((action, changed) in table) {
            // Fresh tabs and editor for each action, so no earlier action's change leaks in. Each
            // start has two tabs, the flow selected, Home shown and both panels on.
            val tabs = TabsState(TabsSnapshot(screen = "home", tabs = listOf(flow.id, "other"), panelExpanded = true, asideVisible = true), false)
            tabs.selection = PipelineSelection.FlowRef(flow.id)
            val editor = SuiteEditorState()
            // AppearanceStore is shared, so it is reset first. From the defaults, the action must
            // leave the layout at SIDE.
            if (action == ActionId.RESET_APPEARANCE) AppearanceStore.resetToDefaults()
            dispatchAction(action, tabs, editor, device)
            assertTrue(changed(tabs, editor), "$action")
        }
    }

    @Test
    fun reformatStampsTheTimeOnlyOnFlowsWithAFlowOpen() {
        val tabs = TabsState(TabsSnapshot(screen = "flows"), false)
        val editor = SuiteEditorState()
        val device = emptyDevice()
        // On Flows with nothing selected, no time is stamped and endTime stays null.
        dispatchAction(ActionId.RECORD_TIMESTAMP, tabs, editor, device)
        assertEquals(null, editor.endTime)
        tabs.selection = PipelineSelection.FlowRef("a")
        dispatchAction(ActionId.RECORD_TIMESTAMP, tabs, editor, device)
        assertTrue(editor.endTime != null)
    }

    // Opens a store on an empty folder and returns the screen state captured from its composition.
    private fun emptyDevice(): DeviceState {
        val root = Files.createTempDirectory("menu").toFile().resolve("empty").apply { mkdirs() }
        val store = openTestStore(root)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        lateinit var device: DeviceState
        compose.setContent { device = rememberScreenState(store, chain) }
        compose.waitForIdle()
        return device
    }
}
