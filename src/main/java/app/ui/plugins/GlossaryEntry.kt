package app.ui.plugins

import kotlinx.serialization.Serializable

/** One entry of the project's glossary: its [key], the [label] shown and its [value]. */
@Serializable
data class GlossaryEntry(val key: String, val label: String, val value: String, val category: String = "", val description: String = "")
