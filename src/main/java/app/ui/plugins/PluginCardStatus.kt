package app.ui.plugins

/**
 * PluginCardStatus — the install lifecycle a marketplace card presents,
 * bundled as a single value rather than loose scattered parameters.
 */
data class PluginCardStatus(
    val installed: Boolean,
    val downloading: Boolean,
    val progress: Float?,
    val blocked: Boolean,
    val lockedPlan: String?,
    val updateVersion: String?,
    val trialPlan: String?,
)
