package app.ui.plugins

/** Builds the [WordInfo] of a glossary. */
object WordInfoBuilder {
    fun build(values: Map<String, String>): WordInfo {
        val keys = values.keys.filter { it.isNotBlank() }
        if (keys.isEmpty()) return WordInfo.empty()
        // Longer keys go first, so "login_button" wins over "login" where both would match.
        val alternatives = keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        return WordInfo(values, Regex("(?<![\\w])(?:$alternatives)(?![\\w])"))
    }
}
