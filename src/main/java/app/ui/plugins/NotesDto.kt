package app.ui.plugins

import kotlinx.serialization.Serializable

/** The per-project flow index file: "unit:<path in the project>" to the flow's id. */
@Serializable
data class NotesDto(val units: Map<String, String> = emptyMap())
