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
 * update is available, and its "View update" opens the settings on the Updates page.
 */
@Composable
fun SettingsPanel(navigation: NavigationActions) {
    var open by remember { mutableStateOf(false) }
    val update by navigation.updateInfo.collectAsState()
    LaunchedEffect(update?.version) {
        val version = update?.version ?: return@LaunchedEffect
        AppNotifications.show(
            Notification(
                title = "Dev Scenario ${versionFromTag(version)} is available",
                subtitle = "You're on ${navigation.currentVersion}.",
                persistent = true,
                action = NotificationAction("View update") { open = true },
            ),
        )
    }
    if (open) SettingsDialog(navigation, onClose = { open = false }, deepLinkPage = "updates")
}
