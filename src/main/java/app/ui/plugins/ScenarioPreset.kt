package app.ui.plugins

import kotlinx.serialization.Serializable

/** A scenario: flows run in order ([items] are flow ids), kept in a folder ([parentPath]). */
@Serializable
data class ScenarioPreset(
    val id: String,
    val name: String,
    val parentPath: String? = null,
    val items: List<String> = emptyList(),
    val moduleId: String? = null,
    val tags: List<String> = emptyList(),
) {
    val label: String get() = name
    val displayName: String get() = name

    /** Its flows by step place ("0", "1", ...). */
    val slots: Map<String, Slot> get() = items.withIndex().associate { (index, flow) -> "$index" to Slot(flow, "Step ${index + 1}") }
}
