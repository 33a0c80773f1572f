/*
 * Builds the screen list (Home, then Flows, then one Plugin screen per descriptor passed in) and
 * draws it one of two ways: as a segmented control of labels, or as a vertical rail of icon
 * buttons. The current entry is found by comparing keys with tabs.screen, so a freshly built
 * Screen.Plugin counts as current when its key matches. Every click goes to tabs.selectScreen.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.uiId

/**
 * The workspace's screens (Home, Flows, one per plugin that is on) as named tabs on top, or as a
 * side rail of icons when [side]; a click goes through [TabsState.selectScreen].
 */
@Composable
fun ScreenNavigation(tabs: TabsState, plugins: List<PluginDescriptor>, side: Boolean) {
    val screens = listOf(Screen.Home, Screen.Flows) + plugins.map { Screen.Plugin(it) }
    // When no built screen has the current key, tabs.screen itself is used as the current value.
    val current = screens.firstOrNull { it.key == tabs.screen.key } ?: tabs.screen
    if (!side) {
        // The top layout returns early, so the rail below is built only when side is true.
        SegmentedControl(screens, current, tabs::selectScreen, Modifier.uiId("workspace.tabs").padding(6.dp)) { it.label }
        return
    }
    Column(Modifier.uiId("workspace.rail").fillMaxHeight().padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The icon depends on the kind of screen. A plugin's icon comes from resolveIcon, looked
        // up by its descriptor id.
        screens.forEach { screen ->
            val icon = when (screen) {
                Screen.Home -> ConductorIcons.tab
                Screen.Flows -> ConductorIcons.folder
                is Screen.Plugin -> resolveIcon(screen.descriptor.id)
            }
            // The current screen gets the accent background here and an indigo icon below; every
            // other screen gets a transparent background and a dim icon.
            Box(
                Modifier.size(36.dp).clip(ConductorChromeTokens.rowShape)
                    .background(if (screen == current) ConductorChromeTokens.accentBg else Color.Transparent)
                    .clickable { tabs.selectScreen(screen) },
                contentAlignment = Alignment.Center,
            ) {
                // The screen's label is passed along with the icon, at 16dp.
                Icon(icon, screen.label, 16.dp, if (screen == current) ConductorChromeTokens.indigo else ConductorChromeTokens.textDim)
            }
        }
    }
}
