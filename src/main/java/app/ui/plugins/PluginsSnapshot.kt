package app.ui.plugins

/** Derived plugin lists together with their download and manifest state. */
data class PluginsSnapshot(
    val unified: List<PluginItem>,
    val filtered: List<PluginItem>,
    val selected: PluginItem?,
    val enabledIds: Set<String>,
    val downloading: Set<String>,
    val downloadProgress: Map<String, Float>,
    val downloadErrors: Map<String, String>,
    val manifestLoading: Boolean,
    val manifestError: String?,
    val installedCount: Int,
    val updateCount: Int,
)
