package ge.devtool.app.plugin.api

/** What a plugin says of itself: shown in the plugins dialog and used to open its tab. */
data class PluginDescriptor(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val category: PluginCategory,
    val dependencies: List<String> = emptyList(),
    val releaseNotes: String = "",
    val icon: String? = null,
)
