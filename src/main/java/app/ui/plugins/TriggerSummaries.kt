package app.ui.plugins

/** What starts a scenario's or chain's runs, in a line for the run console. */
object TriggerSummaries {
    /** The presets among [triggers] that run scenario or chain [id], or null when none does. */
    fun of(triggers: List<LinkItem>, id: String): String? =
        triggers.filter { preset -> preset.refs.any { it.key == id } }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(", ", prefix = "Run by presets: ") { it.name }
}
