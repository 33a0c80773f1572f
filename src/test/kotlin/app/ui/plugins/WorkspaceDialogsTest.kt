/*
 * Drives the workspace's dialog host, which holds the command palette, the new-flow dialog and the
 * licence dialog, through the state objects the plugin screen uses. tabs and editor are fields the
 * test both writes and reads. Setting editor.paletteOpen opens the palette, and each pick is
 * checked through tabs.selection, tabs.screen and the editor flags. show composes DetailsContent
 * over the given store with a ChainStore whose event flow never emits.
 */
package app.ui.plugins

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class WorkspaceDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Tabs start on the "home" screen. The assertions compare tabs.screen against Screen values.
     */
    private val tabs = TabsState(TabsSnapshot(screen = "home"), false)
    private val editor = SuiteEditorState()

    /** The workspace's dialog host on [store], as the plugin screen composes it. */
    private fun show(store: AppStore) {
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        // Every callback passed here is a no-op, so only changes to tabs and editor can be
        // observed.
        val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
        compose.setContent { AppDetailsScreen2.DetailsContent(rememberScreenState(store, chain), tabs, editor, params, null, false) }
    }

    private fun openPalette() {
        // The palette is opened through state and not the keyboard. waitForIdle composes it before
        // the first lookup.
        editor.paletteOpen = true
        compose.waitForIdle()
    }

    @Test
    fun thePaletteListsCommandsAndTheProjectAndCarriesOutThePick() {
        show(openRunProject())
        openPalette()
        listOf("Go to Flows", "Toggle Inspector", "login.ds", "pay.ds", "Checkout", "Nightly").forEach { compose.onNodeWithText(it).assertExists() }

        // Every word must match, in the label or the kind; a pick closes the palette.
        compose.onNode(hasSetTextAction()).performTextInput("chain nigh")
        // Filtering may finish after the input is typed, so this waits until exactly one
        // palette.row is left.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("palette.row").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Nightly").performClick()
        compose.waitForIdle()
        // Picking a chain selects it by its id and switches to the Flows screen.
        assertEquals(PipelineSelection.ChainRef("c-nightly"), tabs.selection)
        assertEquals(Screen.Flows, tabs.screen)
        assertFalse(editor.paletteOpen)

        openPalette()
        compose.onNodeWithText("Go to Home").performClick()
        compose.waitForIdle()
        assertEquals(Screen.Home, tabs.screen)

        // Enter picks the highlighted entry; a flow opens in the editor.
        openPalette()
        compose.onNode(hasSetTextAction()).performTextInput("flow pay")
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("palette.row").fetchSemanticsNodes().size == 1 }
        // With one row left, Enter picks that highlighted row.
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        compose.waitForIdle()
        assertEquals(PipelineSelection.FlowRef("pay"), tabs.selection)
        assertEquals(Screen.Flows, tabs.screen)
        assertFalse(editor.paletteOpen)

        // The licence dialog is the host's; putting it away clears the item that brought it up.
        editor.selectedItem = SuiteFile("pay", File("pay.ds"))
        compose.onNodeWithText("Not now").performClick()
        compose.waitForIdle()
        assertEquals(null, editor.selectedItem)
    }

    @Test
    fun newFlowCreatesTheFlowBesideTheSelectedOneAndOpensIt() {
        // Builds a project named "shop" with one flow in the folder smoke, two modules a and b,
        // and smoke mapped to module b.
        val root = Files.createTempDirectory("newflow").toFile().resolve("shop")
        File(root, "smoke").mkdirs()
        File(root, "smoke/login.ds").writeText("launchApp\n")
        File(root, AppStore.PROJECT_FILE).writeText("""{"modules": [{"id": "a", "name": "A"}, {"id": "b", "name": "B"}], "folderModules": {"smoke": "b"}}""")
        val store = openTestStore(root)
        // single asserts that the project has exactly one unit, login.
        tabs.selection = PipelineSelection.FlowRef(store.units.value.single().id)
        show(store)
        openPalette()
        compose.onNodeWithText("New flow…").performClick()
        compose.waitForIdle()

        // It starts from the selected flow's folder and name; a taken name is numbered.
        compose.onNodeWithText("This folder has a flow of this name; the new one gets a number.").assertExists()
        compose.onNodeWithText("Create").performClick()
        compose.waitForIdle()
        val copy = store.units.value.single { it.name == "login 2" }
        // The copy stays in smoke and takes module b through the folderModules mapping.
        assertEquals("smoke" to "b", copy.parentPath to copy.group)
        assertEquals(PipelineSelection.FlowRef(copy.id), tabs.selection)
        assertFalse(editor.newFlowOpen)

        // At the project's top a module is picked; the first step is the flow's text.
        openPalette()
        compose.onNodeWithText("New flow…").performClick()
        compose.waitForIdle()
        // The name field now starts from the selected flow, which is the copy just created, so its
        // text is "login 2".
        compose.onNode(hasSetTextAction() and hasText("login 2")).performTextReplacement("checkout")
        compose.onNodeWithText("Project top").performClick()
        compose.onNodeWithText("B").performClick()
        // Index 1 is the second text field, the first-step input, so this depends on the order of
        // the dialog's fields.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("tap \"Pay\"")
        compose.waitForIdle()
        compose.onNodeWithText("Create").performClick()
        compose.waitForIdle()
        val created = store.units.value.single { it.name == "checkout" }
        // At the project's top the flow has no parent path, and its module is the one picked.
        assertEquals(null to "b", created.parentPath to created.group)
        // The first step is written with a trailing newline.
        assertEquals("tap \"Pay\"\n", created.file.readText())
        assertEquals(PipelineSelection.FlowRef(created.id), tabs.selection)
    }
}
