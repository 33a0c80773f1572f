package app.ui.plugins

/**
 * PluginDetailsStatus — the install/busy/gate state of the plugin detail
 * page, grouped so it travels as one parameter instead of nine. The
 * lifecycle callbacks ride separately in [PluginDetailsActions].
 */
data class PluginDetailsStatus(
    val installed: Boolean,
    val enabled: Boolean,
    val downloading: Boolean,
    val progress: Float?,
    val error: String?,
    val updateVersion: String?,
    val blocked: Boolean,
    val lockedPlan: String?,
    val trialPlan: String?,
)
