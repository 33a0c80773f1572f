package app.ui.plugins

import kotlinx.serialization.Serializable

/**
 * A plugin as the marketplace lists it, and as its package's plugin.json describes it. [category]
 * is the category's name as the marketplace writes it; [plan] names the plan that includes the
 * plugin, null when every plan does.
 */
@Serializable
data class InstalledPluginInfo(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val category: String,
    val sizeBytes: Long? = null,
    val dependencies: List<String> = emptyList(),
    val releaseNotes: String = "",
    val icon: String? = null,
    val plan: String? = null,
    /** The class in the package's JAR that runs the plugin; null for a plugin that brings only its page. */
    val main: String? = null,
)
