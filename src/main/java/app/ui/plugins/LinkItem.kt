package app.ui.plugins

import kotlinx.serialization.Serializable

/** A preset as the presets list shows it: its name, what it is for, and the scenarios and chains it runs ([refs]). */
@Serializable
data class LinkItem(val name: String, val description: String?, val refs: List<PresetRef> = emptyList())
