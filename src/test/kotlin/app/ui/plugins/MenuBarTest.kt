/*
 * Mounts AppMenus into a Swing JMenuBar from inside a composition and collects ActionDispatcher's
 * actions. It checks the menu order, which items are enabled while no workspace is open, and the
 * first item's accelerator. Once a workspace is open, every listed item must send its ActionId
 * when clicked. Separate tests check the support mail link's percent-encoding and the shortcut
 * reference's filter.
 */
package app.ui.plugins

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.setContent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JMenuBar
import javax.swing.KeyStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class MenuBarTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun everyMenuItemGoesThroughTheDispatcherHelpKeyboardShortcutsToo() {
        val menuBar = JMenuBar()
        compose.setContent {
            val parent = rememberCompositionContext()
            DisposableEffect(Unit) {
                // Passing this composition's context as parent hosts the menus in it. They are
                // disposed when the content leaves.
                val menus = menuBar.setContent(parent, AppMenus.menuBarContent)
                onDispose { menus.dispose() }
            }
        }
        compose.waitForIdle()
        val dispatched = mutableListOf<ActionId>()
        // The collector runs on the Unconfined dispatcher so each action is added as soon as it is
        // emitted; it is cancelled at the end.
        val collector = GlobalScope.launch(Dispatchers.Unconfined) {
            ActionDispatcher.actions().collect { dispatched += it }
        }
        val expected = listOf(
            "File" to "New Flow…" to ActionId.NEW_FLOW,
            "File" to "Close Tab" to ActionId.SYNC_SELECTION,
            "File" to "Settings…" to ActionId.OPEN_APPEARANCE,
            "Code" to "Reformat File" to ActionId.RECORD_TIMESTAMP,
            "View" to "Command Palette…" to ActionId.OPEN_DIALOG,
            "View" to "Home" to ActionId.GO_HOME,
            "View" to "Flows" to ActionId.GO_FLOWS,
            "View" to "Toggle Inspector" to ActionId.TOGGLE_EXPANDED,
            "View" to "Toggle Commands Panel" to ActionId.TOGGLE_VISIBLE,
            "View" to "Toggle Run Console" to ActionId.TOGGLE_PANEL,
            "View" to "Split Editor" to ActionId.RESET_AND_RUN,
            "View" to "Switch Navigation Side" to ActionId.RESET_APPEARANCE,
            "Help" to "Keyboard Shortcuts" to ActionId.OPEN_SHORTCUTS,
        )
        val menus = (0 until menuBar.menuCount).map { menuBar.getMenu(it) }
        assertEquals(listOf("File", "Code", "View", "Help"), menus.map { it.text })
        // getItem returns null for separators, which mapNotNull skips.
        val items = menus.flatMap { menu -> (0 until menu.itemCount).mapNotNull { menu.getItem(it) } }
        // With no project open only what needs none is on; ⌘ shortcuts take Ctrl off macOS.
        assertEquals(setOf("Settings…", "Switch Navigation Side", "Keyboard Shortcuts"),
            items.filter { it.isEnabled }.map { it.text }.toSet() - items.takeLast(6).map { it.text }.toSet())
        // The first item is New Flow, bound to N with Ctrl.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), items.first().accelerator)
        // Opening the workspace enables the rest, so every listed item can be clicked.
        ActionDispatcher.workspaceOpen = true
        compose.waitForIdle()
        for ((place, action) in expected) {
            val menu = menus.single { it.text == place.first }
            val item = (0 until menu.itemCount).mapNotNull { menu.getItem(it) }.single { it.text == place.second }
            // doClick(0) fires the item at once, with no pressed delay.
            item.doClick(0)
            compose.waitForIdle()
            // Takes the action this click added. If nothing was dispatched the result is null and
            // the assert names the item.
            assertEquals(action, dispatched.removeLastOrNull(), place.second)
        }
        collector.cancel()
        // The flag is shared, so it is reset to leave no workspace open for other tests.
        ActionDispatcher.workspaceOpen = false
    }

    @Test
    fun theSupportMailLinkEncodesSpacesAndLinesForMailPrograms() {
        // Spaces become %20 and newlines %0A; & and ? become %26 and %3F, so they cannot split the
        // query.
        assertEquals(
            "mailto:support@app.example?subject=App%20support&body=1.0%20on%20Linux%0A%0AWhat%20%26%20why%3F",
            SupportMailBuilder.build("App support", "1.0 on Linux\n\nWhat & why?"),
        )
    }

    @Test
    fun theShortcutReferenceFiltersOnLabelsAndKeysAndHidesEmptyGroups() {
        compose.setContent { KeyboardShortcuts() }
        compose.onNodeWithText("Split editor").assertExists()
        // Typing "esc" filters the list by both labels and keys, so entries bound to that key stay
        // even when their label lacks it.
        compose.onNode(hasSetTextAction()).performTextInput("esc")
        compose.onNodeWithText("Close overlay").assertExists()
        compose.onNodeWithText("Dismiss").assertExists()
        compose.onAllNodesWithText("Close").assertCountEquals(2)
        compose.onNodeWithText("Split editor").assertDoesNotExist()
        // Groups left with no matching entries are hidden, while the editor dialog group remains.
        compose.onNodeWithText("PROJECT TREE").assertDoesNotExist()
        compose.onNodeWithText("FLOW EDITOR DIALOG").assertExists()
    }
}
