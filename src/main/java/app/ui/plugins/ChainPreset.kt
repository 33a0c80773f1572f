package app.ui.plugins

import kotlinx.serialization.Serializable

/**
 * A chain: links run in order, each "flow::<id>", "chain::<id>" or a scenario id, kept in a
 * module ([parentPath]).
 */
@Serializable
data class ChainPreset(
    val id: String,
    val name: String,
    val parentPath: String,
    val members: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
) {
    val label: String get() = name
    val moduleId: String get() = parentPath

    /** Its links by place ("0", "1", ...). */
    val slots: Map<String, Slot> get() = members.withIndex().associate { (index, link) -> "$index" to Slot(link, "Link ${index + 1}") }
}
