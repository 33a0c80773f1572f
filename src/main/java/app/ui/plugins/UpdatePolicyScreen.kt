/*
 * Renders a debug screen whose toggles edit the shared update-policy state in UpdatePolicyStore,
 * with one extra toggle per registered plugin. The policy and the plugin list are both collected
 * as Compose state, so every store update redraws the rows with fresh values. Each toggle calls
 * UpdatePolicyStore.update with a copy of the current state that changes one field. A final button
 * reloads the managed policy on a background dispatcher.
 */
@file:JvmName("UpdatePolicyScreen")

package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.Toggle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Update Policy: manual toggles that override the update-policy state,
// so each case can be tried by hand.
@Composable
fun UpdatePolicyContent() {
    val policy by UpdatePolicyStore.state.collectAsState()
    val plugins by PluginRegistry.entries.collectAsState()
    // This scope belongs to the composition, so a reload still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    SettingRow(
        title = "Kill switch",
        subtitle = "The app shows \"unavailable\", as when turned off remotely.",
        enabled = policy.killSwitch,
        onChange = {
            UpdatePolicyStore.update { current -> current.copy(killSwitch = it) }
        },
    )
    SettingRow(
        title = "Update required",
        subtitle = "A version above this one is required. On a managed install: the grace period.",
        enabled = policy.updateRequired,
        onChange = {
            UpdatePolicyStore.update { current -> current.copy(updateRequired = it) }
        },
    )
    SettingRow(
        title = "Update suggested",
        subtitle = "A newer version is recommended.",
        enabled = policy.updateSuggested,
        onChange = {
            UpdatePolicyStore.update { current -> current.copy(updateSuggested = it) }
        },
    )
    // The row reads as on for any non-null graceDays, not only 365; switching it on writes 365 and
    // switching it off writes null.
    SettingRow(
        title = "Grace over",
        subtitle = "Managed updates: the requirement was first seen 365 days ago.",
        enabled = policy.graceDays != null,
        onChange = {
            UpdatePolicyStore.update { current -> current.copy(graceDays = if (it) 365 else null) }
        },
    )
    // Rows follow the registry, so an id left in disabledPlugins for a plugin no longer registered
    // gets no row and stays in the state.
    plugins.forEach { plugin ->
        SettingRow(
            title = "Turn off ${plugin.id}",
            subtitle = null,
            enabled = plugin.id in policy.disabledPlugins,
            onChange = {
                UpdatePolicyStore.update { current ->
                    current.copy(
                        disabledPlugins =
                            if (it) {
                                // The change is built from the current value passed into update,
                                // not the captured policy, so it is based on the store's latest
                                // state.
                                current.disabledPlugins + plugin.id
                            } else {
                                current.disabledPlugins - plugin.id
                            },
                    )
                }
            },
        )
    }
    DetailRow(
        label = "Managed policy",
        value = "Re-read managed-policy.json (and the platform source) without a restart.",
    ) {
        // The reload reads a file, so it runs on Dispatchers.IO rather than on the UI thread.
        GhostActionButton(
            label = "Reload",
            onClick = {
                scope.launch(Dispatchers.IO) { ManagedPolicy.reload() }
            },
        )
    }
}

// A row with a toggle; an active override is marked "pretending".
@Composable
private fun SettingRow(
    title: String,
    subtitle: String?,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) = DetailRow(label = title, value = subtitle, pill = if (enabled) "pretending" else null) {
    // The toggle shows whatever value it is given, so a flip appears only after the store change
    // flows back through collectAsState.
    Toggle(enabled = enabled, onChange = onChange)
}
