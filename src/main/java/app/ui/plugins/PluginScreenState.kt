package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.plugin.api.PluginCategory

/**
 * The browsable-list state for the Plugins screen: active tab, category
 * chip, search query, the selected plugin's id and the id awaiting uninstall, held in
 * Compose state so changes re-compose.
 * The initial [tab] is [PluginTab.Updates] when `showUpdates` is set,
 * otherwise [PluginTab.Marketplace].
 */
class PluginScreenState(showUpdates: Boolean) {
    /**
     * showUpdates is read only once, at construction, so later changes to it never move the tab.
     */
    var tab by mutableStateOf(if (showUpdates) PluginTab.Updates else PluginTab.Marketplace)
    var category by mutableStateOf<PluginCategory?>(null)
    var query by mutableStateOf("")
    /**
     * Nothing here keeps selectedId and pendingUninstallId in step, so callers update both together.
     */
    var selectedId by mutableStateOf<String?>(null)
    var pendingUninstallId by mutableStateOf<String?>(null)

    /** Snapshot of the pure inputs that drive the filtered lists. */
    fun toFilter(): PluginFilter = PluginFilter(
        tab = tab,
        category = category,
        query = query,
    )
}
