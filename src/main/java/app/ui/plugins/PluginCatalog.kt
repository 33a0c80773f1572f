package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
fun rememberPluginCatalog(
    actions: PluginDialogState,
    actionHandler: PluginActionController,
    screen: PluginScreenState,
): PluginsSnapshot {
    val installedPlugins by PluginRegistry.entries
        .collectAsState()
    val enabledIds by PluginRegistry.enabledPluginIds()
        .collectAsState()
    val installedInfo by actions.installed.collectAsState()
    val manifestLoading by actions.manifestLoading.collectAsState()
    val manifestError by actions.manifestError.collectAsState()
    val downloadingIds by actions.downloading.collectAsState()
    val downloadProgress by actions.downloadProgress.collectAsState()
    val downloadErrors by actions.downloadErrors.collectAsState()
    val settingsVersion by actions.refreshToken.collectAsState()

    LaunchedEffect(Unit) {
        actions.load()
    }

    // This also runs on first composition, then again on each refreshToken change.
    LaunchedEffect(settingsVersion) {
        SettingsStore.reload()
    }

    // The registry is read directly rather than observed, so settingsVersion is a key to rebuild
    // descriptors after a settings refresh.
    val allPlugins = remember(installedPlugins, installedInfo, settingsVersion) {
        val descriptors = PluginRegistry.entries.value.associate { it.id to it.version }
        buildPluginItems(installedPlugins, installedInfo, descriptors)
    }

    val pluginItems = remember(allPlugins, installedInfo, screen.toFilter(), enabledIds, settingsVersion) {
        allPlugins.filter {
            matchesFilter(
                item = it,
                filter = screen.toFilter(),
                isInstalled = actionHandler::isInstalled,
                updateVersion = actionHandler::updateVersion,
            )
        }
    }

    SyncSelectedPlugin(screen, pluginItems)

    // Same fallback as SyncSelectedPlugin, applied here so the snapshot has a selection before
    // that effect writes selectedId. It is null only when pluginItems is empty.
    val selectedPlugin = pluginItems.firstOrNull { it.id == screen.selectedId }
        ?: pluginItems.firstOrNull()
    // Counts use allPlugins, so screen.filter does not affect them.
    val installedCount = allPlugins.count(actionHandler::isInstalled)
    val updateCount = allPlugins.count { actionHandler.updateVersion(it) != null }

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
