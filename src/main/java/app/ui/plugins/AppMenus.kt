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
    /** ⌘ with [key] on macOS, Ctrl with it elsewhere (as the shortcut reference says). */
    private fun commandKey(key: Key) = KeyShortcut(key, ctrl = !DebugBuild.isMac(), meta = DebugBuild.isMac())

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
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.NEW_FLOW) },
            shortcut = commandKey(Key.N),
        )
        Separator()
        Item(
            text = "Close Tab",
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.SYNC_SELECTION) },
            shortcut = commandKey(Key.W),
        )
        Item(
            text = "Settings…",
            onClick = { ActionDispatcher.dispatch(ActionId.OPEN_APPEARANCE) },
            shortcut = commandKey(Key.Comma),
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
            enabled = ActionDispatcher.workspaceOpen,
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
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.OPEN_DIALOG) },
            shortcut = commandKey(Key.K),
        )
        Separator()
        Item(text = "Home", enabled = ActionDispatcher.workspaceOpen, onClick = { ActionDispatcher.dispatch(ActionId.GO_HOME) })
        Item(text = "Flows", enabled = ActionDispatcher.workspaceOpen, onClick = { ActionDispatcher.dispatch(ActionId.GO_FLOWS) })
        Separator()
        Item(
            text = "Toggle Inspector",
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_EXPANDED) },
            shortcut = KeyShortcut(Key.I, alt = true),
        )
        Item(
            text = "Toggle Commands Panel",
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_VISIBLE) },
            shortcut = KeyShortcut(Key.C, alt = true),
        )
        Item(text = "Toggle Run Console", enabled = ActionDispatcher.workspaceOpen, onClick = { ActionDispatcher.dispatch(ActionId.TOGGLE_PANEL) })
        Item(
            text = "Split Editor",
            enabled = ActionDispatcher.workspaceOpen,
            onClick = { ActionDispatcher.dispatch(ActionId.RESET_AND_RUN) },
            shortcut = commandKey(Key.Backslash),
        )
        Separator()
        Item(text = "Switch Navigation Side", onClick = { ActionDispatcher.dispatch(ActionId.RESET_APPEARANCE) })
    }
}
