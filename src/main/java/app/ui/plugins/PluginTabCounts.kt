package app.ui.plugins

/** The plugins dialog's counts for its tabs: every plugin, the installed ones, those with an update. */
data class PluginTabCounts(
    val allCount: Int,
    val installedCount: Int,
    val updateCount: Int,
)
