/*
 * Wraps the shared contents in AppMenus as Compose desktop menus: WindowMenuBar puts the whole bar
 * on a frame window, and each other function adds one top-level menu with its mnemonic key.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope

@Composable
fun WindowMenuBar(scope: FrameWindowScope) = scope.MenuBar(AppMenus.menuBarContent)

@Composable
fun FileMenu(scope: MenuBarScope) {
    scope.Menu("File", 'F', content = AppMenus.fileMenuContent)
}

@Composable
fun CodeMenu(scope: MenuBarScope) {
    // The Code menu takes its items from the reformat content, and its mnemonic is 'O'.
    scope.Menu("Code", 'O', content = AppMenus.reformatMenuContent)
}

@Composable
fun ViewMenu(scope: MenuBarScope) {
    scope.Menu("View", 'V', content = AppMenus.viewMenuContent)
}
