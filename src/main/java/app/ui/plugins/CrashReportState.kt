package app.ui.plugins

import kotlinx.serialization.Serializable

/** The user's choice on the crash-report switch. */
@Serializable
data class CrashReportState(val enabled: Boolean = true)
