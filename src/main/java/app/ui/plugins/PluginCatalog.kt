/*
 * Gathers plugin registry and dialog state into one `PluginsSnapshot` for the plugin screen, and
 * recomputes it whenever any of those streams change. The composable starts the dialog's `load()`
 * once and reloads settings whenever the refresh token changes. It builds the full item list,
 * filters it by the screen's filter, and keeps the screen's selected id pointing at a visible
 * item.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
fun rememberPluginCatalog(
    dialogState: PluginDialogState,
    controller: PluginActionController,
    screen: PluginScreenState,
): PluginsSnapshot {
    val installedPlugins by PluginRegistry.entries
        .collectAsState()
    val enabledIds by PluginRegistry.enabledPluginIds()
        .collectAsState()
    val listings by dialogState.installed.collectAsState()
    val manifestLoading by dialogState.manifestLoading.collectAsState()
    val manifestError by dialogState.manifestError.collectAsState()
    val downloadingIds by dialogState.downloading.collectAsState()
    val downloadProgress by dialogState.downloadProgress.collectAsState()
    val downloadErrors by dialogState.downloadErrors.collectAsState()
    val settingsVersion by dialogState.refreshToken.collectAsState()

    // Keyed on `Unit`, so `load()` runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        dialogState.load()
    }

    // Also runs on first composition, then again on each new token value.
    LaunchedEffect(settingsVersion) {
        SettingsStore.reload()
    }

    // `settingsVersion` is a key, so the list is rebuilt after a settings refresh even when
    // registry and listings are unchanged.
    val allPlugins = remember(installedPlugins, listings, settingsVersion) {
        // `associate` keeps the last entry for a repeated id.
        val installedVersions = PluginRegistry.entries.value.associate { it.id to it.version }
        buildPluginItems(installedPlugins, listings, installedVersions)
    }

    val pluginItems = remember(allPlugins, listings, screen.toFilter(), enabledIds, settingsVersion) {
        allPlugins.filter {
            matchesFilter(
                item = it,
                filter = screen.toFilter(),
                isInstalled = controller::isInstalled,
                updateVersion = controller::updateVersion,
            )
        }
    }

    SyncSelectedPlugin(screen, pluginItems)

    // Falls back to the first item until the sync effect writes a valid id, and is null when the
    // filtered list is empty.
    val selectedPlugin = pluginItems.firstOrNull { it.id == screen.selectedId }
        ?: pluginItems.firstOrNull()
    // Counts use the unfiltered list, so they do not change with the active filter.
    val installedCount = allPlugins.count(controller::isInstalled)
    val updateCount = allPlugins.count { controller.updateVersion(it) != null }

    return PluginsSnapshot(
        unified = allPlugins,
        filtered = pluginItems,
        selected = selectedPlugin,
        enabledIds = enabledIds,
        downloading = downloadingIds,
        downloadProgress = downloadProgress,
        downloadErrors = downloadErrors,
        manifestLoading = manifestLoading,
        manifestError = manifestError,
        installedCount = installedCount,
        updateCount = updateCount,
    )
}

@Composable
private fun SyncSelectedPlugin(screen: PluginScreenState, pluginItems: List<PluginItem>) {
    val selectedId = screen.selectedId
    LaunchedEffect(pluginItems, selectedId) {
        // Falls back to the first item when nothing valid is selected
        if (selectedId == null || pluginItems.none { it.id == selectedId }) {
            // An empty list clears the selection to null.
            screen.selectedId = pluginItems.firstOrNull()?.id
        }
    }
}
