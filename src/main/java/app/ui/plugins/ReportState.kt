package app.ui.plugins

import kotlinx.serialization.Serializable

/** A parameter profile of the project: its [name] and the value of each parameter. */
@Serializable
data class ReportState(val name: String, val values: Map<String, String> = emptyMap())
