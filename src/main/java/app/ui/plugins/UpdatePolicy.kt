package app.ui.plugins

/** The update policy in force: the release feed's, or the developer page's overrides. */
data class UpdatePolicy(
    val killSwitch: Boolean = false,
    val updateRequired: Boolean = false,
    val updateSuggested: Boolean = false,
    val graceDays: Int? = null,
    val disabledPlugins: Set<String> = emptySet(),
)
