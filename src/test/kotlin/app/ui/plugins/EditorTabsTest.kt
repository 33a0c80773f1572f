/*
 * Tests the editor's tabs. TabsState holds the open tabs, selection, preview and second pane,
 * SwapPlanner undoes a preview swap, the ghost tab moves tabs between panes, and
 * clampSplitFraction bounds the divider. The UI tests go through showFlows, which mounts
 * PluginScreen, dispatches GO_FLOWS and waits for some text. They then send Shift and Ctrl clicks
 * or drags and read the saved tabs from ToolTabsStore. The state tests build TabsState from a
 * TabsSnapshot and read tabs and selection back.
 */
package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.PlatformRootForTest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The workspace on [store] (open in [projects]) on its Flows screen, once [shown] is. */
internal fun ComposeContentTestRule.showFlows(store: AppStore, shown: String, projects: ProjectRepository = ProjectRepository { _, _ -> }) {
    // No one emits on this flow, so no project events reach the chain store during the test.
    val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
    setContent { PluginScreen(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), {}, projects, {}, NavigationActions()) }
    // The screen is mounted first and then navigated, and the wait allows up to 20 seconds for the
    // given text to show.
    ActionDispatcher.dispatch(ActionId.GO_FLOWS)
    waitUntil(20_000) { onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
}

class EditorTabsTest {
    @get:Rule
    val compose = createComposeRule()

    private fun flow(id: String) = PipelineSelection.FlowRef(id)

    /** The run project's Flows screen, flows [open] opened from the flow list as tabs. */
    private fun showFlows(vararg open: String): AppStore = openRunProject().also { store ->
        compose.showFlows(store, "Nightly")
        // A flow picked in the list is a preview tab; a click on its tab keeps it.
        open.forEach { compose.onNodeWithText(it).performClick(); tab(it).performClick() }
    }

    /** Flow [id]'s tab in the main pane (0) or the second one (1). */
    private fun tab(id: String, pane: Int = 0) = compose.onAllNodesWithTag("editor.tab.$id")[pane]

    /** A click on flow [id]'s main tab with Shift or Ctrl held. */
    @OptIn(InternalComposeUiApi::class)
    private fun clickWith(id: String, keys: PointerKeyboardModifiers) {
        // The press and release go straight to the platform root at the tab's centre, each
        // carrying the modifiers, inside runOnIdle so the tree is settled.
        val node = tab(id).fetchSemanticsNode()
        val root = node.root as PlatformRootForTest
        compose.runOnIdle {
            root.sendPointerEvent(PointerEventType.Press, node.boundsInRoot.center, buttons = PointerButtons(isPrimaryPressed = true), keyboardModifiers = keys, button = PointerButton.Primary)
            root.sendPointerEvent(PointerEventType.Release, node.boundsInRoot.center, keyboardModifiers = keys, button = PointerButton.Primary)
        }
    }

    @Test
    fun theMainTabsSelectCloseAndGoToTheSecondPaneWhichIsSavedAsItChanges() {
        showFlows("login", "pay")
        compose.onNode(hasText("login.ds") and hasTestTag("editor.tab.login")).assertExists()
        // Shift-click opens a tab in the second pane; Ctrl-click takes another there.
        clickWith("login", PointerKeyboardModifiers(isShiftPressed = true))
        clickWith("pay", PointerKeyboardModifiers(isCtrlPressed = true))
        // Shift on login put a copy in the second pane, so login has two nodes, while Ctrl moved
        // pay there, so pay has one.
        compose.onAllNodesWithTag("editor.tab.pay").assertCountEquals(1)
        compose.onAllNodesWithTag("editor.tab.login").assertCountEquals(2)
        compose.onNodeWithText("‹ Back").performClick()
        compose.onAllNodes(hasText("×") and hasAnyAncestor(hasTestTag("editor.tab.login")))[0].performClick()
        // Closing one login tab leaves a single one.
        compose.onAllNodesWithTag("editor.tab.login").assertCountEquals(1)
        // The narrow test window clips the pane's button row, so the click goes to the button itself.
        compose.onNodeWithText("Close").performSemanticsAction(SemanticsActions.OnClick)
        // The second pane's tabs are saved with the main ones as they change.
        compose.waitUntil(10_000) { ToolTabsStore.lookup("").tabs == listOf("pay") }
        // A TabsState built from the stored snapshot gives the same list.
        assertEquals(listOf("pay"), TabsState(ToolTabsStore.lookup(""), false).tabs)
    }

    @Test
    fun anEditInTheSecondPaneSurvivesReformatInTheMainPane() {
        // Keeps the login unit's file so its saved text can be read.
        val login = showFlows("login").units.value.single { it.name == "login" }.file
        clickWith("login", PointerKeyboardModifiers(isShiftPressed = true))
        // Index 1 is the second pane's editor.
        compose.onAllNodesWithTag("editor.text")[1].performTextReplacement("launchApp\n  tap OK  \n")
        ActionDispatcher.dispatch(ActionId.RECORD_TIMESTAMP)
        // The edit from the second pane must reach disk with the spaces around "tap OK" removed.
        compose.waitUntil(10_000) { login.readText() == "launchApp\ntap OK\n" }
    }

    @Test
    fun aTabDraggedOntoTheSecondPaneMovesThereUnderItsName() {
        showFlows("login", "pay")
        clickWith("login", PointerKeyboardModifiers(isShiftPressed = true))
        // The small move starts the drag, and the larger one carries the tab over the second pane
        // while the button is held.
        tab("pay").performMouseInput {
            moveTo(center)
            press()
            moveBy(Offset(40f, 0f))
            moveBy(Offset(700f, 200f))
        }
        // During the drag, pay.ds shows twice outside the flow tree.
        compose.onAllNodes(hasText("pay.ds") and !hasTestTag("tree.flow.pay")).assertCountEquals(2)
        tab("pay").performMouseInput { release() }
        // After release pay has one tab left and login still has two.
        compose.onAllNodesWithTag("editor.tab.pay").assertCountEquals(1)
        compose.onAllNodesWithTag("editor.tab.login").assertCountEquals(2)
    }

    @Test
    fun previewReplacesTheActiveTabAndCommitKeepsBoth() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a")), false)
        tabs.selection = flow("a")
        // The preview replaces the selected tab a instead of adding b.
        tabs.previewTab("b")
        assertEquals(listOf("b"), tabs.tabs)
        // Committing the preview brings a back before b and keeps b selected.
        tabs.openTab("b")
        assertEquals(listOf("a", "b"), tabs.tabs)
        assertEquals(flow("b"), tabs.selection)
        // Opening a tab that is already open changes nothing but the selection.
        tabs.previewTab("a")
        assertEquals(listOf("a", "b"), tabs.tabs)
        assertEquals(flow("a"), tabs.selection)
    }

    @Test
    fun tabsAreSavedAndRestoredThroughTheSnapshot() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a", "b", "c")), false)
        tabs.selection = flow("b")
        tabs.screen = Screen.Flows
        tabs.toggleSplit()
        // The split-off b is saved after the main-pane tabs, and the selection falls to c, the tab
        // after b.
        val restored = TabsState(tabs.toSnapshot(TabsSnapshot()), false)
        // The tab split off to the second pane is saved with the open ones.
        assertEquals(listOf("a", "c", "b"), restored.tabs)
        assertEquals(flow("c"), restored.selection)
        assertEquals(Screen.Flows, restored.screen)
        // Only Flows is restored; any other key comes back as Home.
        assertEquals(Screen.Home, TabsState(TabsSnapshot(screen = "plugin::net"), false).screen)
    }

    @Test
    fun closingMovesTheSelectionToTheNeighbourAndPendingKeepsItsOrder() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a", "b", "c")), false)
        tabs.selection = flow("b")
        // Removing the selected tab selects the next one, or the previous one when it was last,
        // and removing the only tab leaves no selection.
        tabs.removeTab("b")
        assertEquals(flow("c"), tabs.selection)
        tabs.removeTab("c")
        assertEquals(flow("a"), tabs.selection)
        tabs.removeTab("a")
        assertNull(tabs.selection)

        val pending = ListSelectionState()
        pending.add("a")
        pending.add("b")
        pending.add("c")
        // previewTab moves b to the front of the pending order. takeSelection returns that order
        // and leaves hasSelected and focused false.
        pending.previewTab("b")
        assertEquals(listOf("b", "a", "c"), pending.takeSelection())
        assertTrue(!pending.hasSelected && !pending.focused)
    }

    @Test
    fun aSwapIsUndoneOnlyWhileItStillHolds() {
        // planSwap puts c in b's place. applySwap with the same c restores b at its position and
        // keeps c after it.
        val planned = SwapPlanner.planSwap(listOf("a", "b"), "b", "c")
        assertEquals(listOf("a", "c"), planned.tabs)
        assertEquals(listOf("a", "b", "c"), SwapPlanner.applySwap(planned.tabs, planned.swap, "c"))
        // The replaced tab was opened again elsewhere: a plain append, no duplicate.
        assertEquals(listOf("b", "c"), SwapPlanner.applySwap(listOf("b", "c"), planned.swap, "c"))
        // With another tab d the swap no longer holds, so d is simply appended.
        assertEquals(listOf("a", "c", "d"), SwapPlanner.applySwap(planned.tabs, planned.swap, "d"))
    }

    @Test
    fun splitThenDragATabToTheOtherPaneAndReorderThere() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a", "b", "c")), false)
        tabs.selection = flow("a")
        tabs.toggleSplit()
        // Created inside composition and read afterwards in runOnIdle.
        lateinit var split: EditorSplit
        lateinit var ghost: RectSelectionState
        compose.setContent {
            split = createPaneState(tabs)
            ghost = rememberGhostTab(split) { "$it.ds" }
        }
        compose.runOnIdle {
            assertEquals("a", split.flowId)
            // After toggleSplit the selected a sits in the focused second pane.
            assertTrue(split.focusedRight)
            // Left pane spans x 0 to 100 and right pane x 100 to 200, and the offsets below are
            // tested against these.
            ghost.setRect(false, Rect(0f, 0f, 100f, 100f))
            ghost.setRect(true, Rect(100f, 0f, 200f, 100f))
            // Released over its own pane, a tab stays where it is.
            ghost.startGestures.onTap("b", Offset(50f, 50f))
            ghost.startGestures.onDragStart("c", Offset(150f, 50f))
        }
        compose.runOnIdle {
            assertEquals(listOf("b", "c"), tabs.tabs)
            assertEquals(true, ghost.hoveredEnd)
            assertEquals("c.ds", ghost.dragTarget?.label)
            ghost.startGestures.onTap("c", Offset(150f, 50f))
            // The tap at x 150 has moved c after a in the second pane, and the drag start without
            // a position clears the target.
            ghost.startGestures.onDragStart("c", null)
        }
        compose.runOnIdle {
            assertEquals(listOf("b"), tabs.tabs)
            assertEquals(listOf("a", "c"), tabs.split.items)
            assertNull(ghost.dragTarget)
            // Dropping c at index 0 puts it before a.
            ghost.endGestures.onDrop("c", 0)
        }
        compose.runOnIdle { assertEquals(listOf("c", "a"), tabs.split.items) }
    }

    @Test
    fun theSplitKeepsEachPaneItsMinimumWidth() {
        // At 1000dp a low request is raised to 0.42 and a high one lowered to 0.76, leaving 240dp
        // on the right. At 600dp, 0.6 also leaves 240dp and wins. Zero width gives 0.5.
        assertEquals(0.42f, clampSplitFraction(0.1f, 1000.dp), 0.001f)
        assertEquals(0.76f, clampSplitFraction(0.9f, 1000.dp), 0.001f)
        assertEquals(0.6f, clampSplitFraction(0.9f, 600.dp), 0.001f)
        assertEquals(0.5f, clampSplitFraction(0.1f, 0.dp))
    }

    @Test
    fun theRightPaneNavigatesOnlyWhileFocused() {
        val root = Files.createTempDirectory("panes").toFile().resolve("shop").apply { mkdirs() }
        File(root, "login.ds").writeText("open app\n")
        val store = openTestStore(root)
        val id = store.units.value.single().id
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        // The flow's unit is opened beside a tab named other, and the selected flow goes to the
        // second pane.
        val tabs = TabsState(TabsSnapshot(tabs = listOf(id, "other")), false)
        tabs.selection = flow(id)
        tabs.toggleSplit()
        compose.setContent {
            val device = rememberScreenState(store, chain)
            val pane = EditorPaneState(device, true, {}, true, {}, false, emptyList())
            PaneLayout(createPaneState(tabs), pane, null) { Text("left pane") }
        }
        compose.onAllNodesWithText("login.ds").assertCountEquals(2)
        // Back is enabled only while the right pane has focus. Clearing that focus disables it
        // while the left pane still renders.
        compose.onNodeWithText("‹ Back").assertIsEnabled()
        compose.runOnIdle { tabs.setSplitFocused(false) }
        compose.onNodeWithText("‹ Back").assertIsNotEnabled()
        compose.onNodeWithText("left pane").assertExists()
    }
}
