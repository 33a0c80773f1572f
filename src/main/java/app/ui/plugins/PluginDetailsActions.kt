package app.ui.plugins

/**
 * PluginDetailsActions — the install/lifecycle callbacks of the plugin
 * detail page, grouped so they travel as one argument instead of five.
 */
data class PluginDetailsActions(
    val onInstall: () -> Unit,
    val onUninstall: () -> Unit,
    val onToggleEnabled: () -> Unit,
    val onUpdate: () -> Unit,
    val onUpgrade: () -> Unit,
)
