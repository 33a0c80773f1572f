package app.ui.plugins

import kotlinx.serialization.Serializable

/** A folder of the project tree; [defaultValue] is the module new flows in it join. */
@Serializable
data class ProjectFolder(
    val id: String,
    val name: String,
    val parentPath: String? = null,
    val defaultValue: String? = null,
)
