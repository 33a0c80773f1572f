package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope

/**
 * Centralized menu definitions for the application.
 */
object AppMenus {
    /**
     * Top-level menu bar content with the File, Code, View and Help menus.
     */
    val menuBarContent: @Composable MenuBarScope.() -> Unit = {
        FileMenu(this)
        CodeMenu(this)
        ViewMenu(this)
        HelpMenu(this)
    }

    /**
     * File menu items content.
     */
    val fileMenuContent: @Composable MenuScope.() -> Unit = {
        Item(
            text = "New Flow…",
            onClick = { ActionDispatcher.dispatch(ActionId.NEW_FLOW) },
            shortcut = KeyShortcut(Key.N, meta = true),
        )
        Separator()
        Item(
            text = "Close Tab",
            onClick = { ActionDispatcher.dispatch(ActionId.SYNC_SELECTION) },
            shortcut = KeyShortcut(Key.W, meta = true),
        )
        Item(
            text = "Settings…",
            onClick = { ActionDispatcher.dispatch(ActionId.OPEN_APPEARANCE) },
            shortcut = KeyShortcut(Key.Comma, meta = true),
        )
    }

    /**
     * Code menu items content.
     */
    val reformatMenuContent: @Composable MenuScope.() -> Unit = {
        // macOS uses Cmd+Alt+L, other systems Ctrl+Alt+L
        val isMac = (System.getProperty("os.name") ?: "").startsWith("Mac")
        Item(
            text = "Reformat File",
            onClick = { ActionDispatcher.dispatch(ActionId.RECORD_TIMESTAMP) },
            shortcut = KeyShortcut(
                key = Key.L,
                ctrl = !isMac,
                meta = isMac,
                alt = true,
            ),
        )
    }


    /**
     * View menu items content.
     */
    val viewMenuContent: @Composable MenuScope.() -> Unit = {
        Item(
            text = "Command Palette…",
            onClick = { ActionDispatcher.dispatch(ActionId.OPEN_DIALOG) },
            shortcut = KeyShortcut(Key.K, meta = true),
        )
        Separator()
        Item(text = "Home", onClick = { ActionDispatcher.dispatch(ActionId.GO_HOME) })
        Item(text = "Flows", onClick = { ActionDispatcher.dispatch(ActionId.GO_FLOWS) })
        Separator()
        Item(
            text = "Toggle Inspector",
            onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_EXPANDED) },
            shortcut = KeyShortcut(Key.I, alt = true),
        )
        Item(
            text = "Toggle Commands Panel",
            onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_VISIBLE) },
            shortcut = KeyShortcut(Key.C, alt = true),
        )
        Item(text = "Toggle Run Console", onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_PANEL) })
        Item(
            text = "Split Editor",
            onClick = { ActionDispatcher.dispatch(ActionId.RESET_AND_RUN) },
            shortcut = KeyShortcut(Key.Backslash, meta = true),
        )
        Separator()
        Item(text = "Switch Navigation Side", onClick = { ActionDispatcher.dispatch(ActionId.RESET_APPEARANCE) })
    }
}
