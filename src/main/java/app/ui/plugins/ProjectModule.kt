package app.ui.plugins

import kotlinx.serialization.Serializable

/** A module of the project: a named group its flows and chains belong to. */
@Serializable
data class ProjectModule(val id: String, val name: String)
