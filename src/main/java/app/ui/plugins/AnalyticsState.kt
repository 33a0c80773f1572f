package app.ui.plugins

import kotlinx.serialization.Serializable

/** The user's choice on the usage-statistics switch. */
@Serializable
data class AnalyticsState(val enabled: Boolean = true)
