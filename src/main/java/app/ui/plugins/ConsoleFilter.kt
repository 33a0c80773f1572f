package app.ui.plugins

/** The run console's line filter: the lines holding [text] (any case); blank keeps every line. */
data class ConsoleFilter(val text: String) {
    fun matches(line: String): Boolean = text.isBlank() || line.contains(text, ignoreCase = true)
}
