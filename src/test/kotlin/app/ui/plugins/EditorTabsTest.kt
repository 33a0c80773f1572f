package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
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

class EditorTabsTest {
    @get:Rule
    val compose = createComposeRule()

    private fun flow(id: String) = PipelineSelection.FlowRef(id)

    @Test
    fun previewReplacesTheActiveTabAndCommitKeepsBoth() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a")), false)
        tabs.selection = flow("a")
        tabs.previewTab("b")
        assertEquals(listOf("b"), tabs.tabs)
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
        tabs.flushPending()
        val restored = TabsState(tabs.toSnapshot(TabsSnapshot()), false)
        // The tab split off to the pending pane is saved with the open ones.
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
        tabs.removeTab("b")
        assertEquals(flow("c"), tabs.selection)
        tabs.removeTab("c")
        assertEquals(flow("a"), tabs.selection)
        tabs.removeTab("a")
        assertNull(tabs.selection)

        val pending = ListSelectionState()
        pending.toggle("a")
        pending.toggle("b")
        pending.toggle("c")
        pending.shiftSelect("b")
        assertEquals(listOf("b", "a", "c"), pending.takeSelection())
        assertTrue(!pending.hasSelected && !pending.hasRangeActive)
    }

    @Test
    fun aSwapIsUndoneOnlyWhileItStillHolds() {
        val planned = SwapPlanner.planSwap(listOf("a", "b"), "b", "c")
        assertEquals(listOf("a", "c"), planned.tabs)
        assertEquals(listOf("a", "b", "c"), SwapPlanner.applySwap(planned.tabs, planned.swap, "c"))
        // The replaced tab was opened again elsewhere: a plain append, no duplicate.
        assertEquals(listOf("b", "c"), SwapPlanner.applySwap(listOf("b", "c"), planned.swap, "c"))
        assertEquals(listOf("a", "c", "d"), SwapPlanner.applySwap(planned.tabs, planned.swap, "d"))
    }

    @Test
    fun splitThenDragATabToTheOtherPaneAndReorderThere() {
        val tabs = TabsState(TabsSnapshot(tabs = listOf("a", "b", "c")), false)
        tabs.selection = flow("a")
        tabs.flushPending()
        lateinit var split: EditorSplit
        lateinit var ghost: RectSelectionState
        compose.setContent {
            split = createPaneState(tabs)
            ghost = rememberGhostTab(split) { "$it.ds" }
        }
        compose.runOnIdle {
            assertEquals("a", split.flowId)
            assertTrue(split.focusedRight)
            ghost.setRect(false, Rect(0f, 0f, 100f, 100f))
            ghost.setRect(true, Rect(100f, 0f, 200f, 100f))
            // Released over its own pane, a tab stays where it is.
            ghost.startGestures.onTap("b", Offset(50f, 50f))
            ghost.startGestures.onDragStart("c", Offset(150f, 50f))
        }
        compose.runOnIdle {
            assertEquals(listOf("b", "c"), tabs.tabs)
            assertEquals(true, ghost.hitStart)
            assertEquals("c.ds", ghost.dragTarget?.label)
            ghost.startGestures.onTap("c", Offset(150f, 50f))
            ghost.startGestures.onDragStart("c", null)
        }
        compose.runOnIdle {
            assertEquals(listOf("b"), tabs.tabs)
            assertEquals(listOf("a", "c"), tabs.pending.items)
            assertNull(ghost.dragTarget)
            ghost.endGestures.onDrop("c", 0)
        }
        compose.runOnIdle { assertEquals(listOf("c", "a"), tabs.pending.items) }
    }

    @Test
    fun theSplitKeepsEachPaneItsMinimumWidth() {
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
        val tabs = TabsState(TabsSnapshot(tabs = listOf(id, "other")), false)
        tabs.selection = flow(id)
        tabs.flushPending()
        compose.setContent {
            val device = rememberScreenState(store, chain)
            val pane = EditorPaneState(device, true, {}, true, {}, false, emptyList())
            PaneLayout(createPaneState(tabs), pane, null) { Text("left pane") }
        }
        compose.onAllNodesWithText("login.ds").assertCountEquals(2)
        compose.onNodeWithText("‹ Back").assertIsEnabled()
        compose.runOnIdle { tabs.setPendingMode(false) }
        compose.onNodeWithText("‹ Back").assertIsNotEnabled()
        compose.onNodeWithText("left pane").assertExists()
    }
}
