package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppNotifications

/**
 * The projects screen's way into the settings: once per newer version found, a toast says an
 * update is available, and its "View update" opens the settings on the Updates page. On the
 * [home] (no project open) it also carries out the menus' Settings, Keyboard Shortcuts and
 * Switch Navigation Side, which an open workspace handles itself.
 */
@Composable
fun SettingsPanel(navigation: NavigationActions, home: Boolean = false) {
    var page by remember { mutableStateOf<String?>(null) }
    val update by navigation.updateInfo.collectAsState()
    LaunchedEffect(update?.version) {
        val version = update?.version ?: return@LaunchedEffect
        if (!navigation.announce(version)) return@LaunchedEffect
        AppNotifications.show(
            Notification(
                title = "Dev Scenario ${versionFromTag(version)} is available",
                subtitle = "You're on ${navigation.currentVersion}.",
                persistent = true,
                action = NotificationAction("View update") { page = "updates" },
            ),
        )
    }
    if (home) LaunchedEffect(Unit) {
        ActionDispatcher.actions().collect { action ->
            when (action) {
                ActionId.OPEN_APPEARANCE -> page = "appearance"
                ActionId.OPEN_SHORTCUTS -> page = "shortcuts"
                ActionId.RESET_APPEARANCE -> AppearanceStore.reset()
                else -> Unit
            }
        }
    }
    page?.let { SettingsDialog(navigation, onClose = { page = null }, deepLinkPage = it) }
}
