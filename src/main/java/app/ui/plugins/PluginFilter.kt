package app.ui.plugins

import ge.devtool.app.plugin.api.PluginCategory

/**
 * PluginFilter — the pure inputs that drive the filtered lists: tab,
 * category and the search query.
 * Built by [PluginScreenState.toFilter].
 */
data class PluginFilter(
    val tab: PluginTab,
    val category: PluginCategory?,
    val query: String,
)
