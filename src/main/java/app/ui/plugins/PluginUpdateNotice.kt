package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.CheckboxRow
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows one notice covering all plugins with a pending update, or nothing when there are none.
 * Self-contained: reads [PluginUpdateStore] itself.
 */
@Composable
fun PluginUpdateNotice(appVersion: String) {
    // Keyed on appVersion, so it reruns when the version changes. runCatching swallows failures,
    // and the notice still renders.
    LaunchedEffect(appVersion) {
        withContext(Dispatchers.IO) {
            runCatching { PluginUpdateStore.disableUpdatesFor(appVersion) }
        }
    }
    val updates by PluginUpdateStore.updates.collectAsState()
    val remindLater by PluginUpdateStore.remindLater.collectAsState()
    // Returns before drawing anything, but the effect above has already been launched.
    if (updates.isEmpty()) return
    val names = updates.map { it.name }

    DetailRow(
        label = "Plugins",
        value = buildUpdateMessage(names, appVersion),
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                CheckboxRow(
                    checked = remindLater,
                    label = if (updates.size == 1) "Update it after restart" else "Update them after restart",
                    onClick = { PluginUpdateStore.setRemindLater(!remindLater) },
                )
                // The hint appears only while remind-later is unchecked.
                if (!remindLater) {
                    Text(
                        text = "You can update them later in Plugins.",
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        },
    )
}

/**
 * Example: names A, B, C with version 1.2.0 gives "A, B and C have new versions for 1.2.0 and stay off
 * until updated." An empty list leaves the name part empty and uses plural wording.
 */
internal fun buildUpdateMessage(names: List<String>, appVersion: String): String =
    "${
        if (names.size <= 1) names.joinToString()
        else names.dropLast(1).joinToString() + " and " + names.last()
    } ${
        if (names.size == 1) "has a new version" else "have new versions"
    } for $appVersion and stay${
        if (names.size == 1) "s" else ""
    } off until updated."
