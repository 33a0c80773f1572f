package app.ui.plugins

/** Lookups over the project's glossary entries. */
object Glossary {
    /** Each entry's key to its value. */
    fun valueMap(entries: List<GlossaryEntry>): Map<String, String> = entries.associate { it.key to it.value }

    /** Each entry's key to the label shown for it. */
    fun textMap(entries: List<GlossaryEntry>): Map<String, String> = entries.associate { it.key to it.label }
}
