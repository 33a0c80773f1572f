package app.ui.plugins

/**
 * The glossary words a flow's text can hold: [values] maps each key to its value, and [pattern]
 * finds the keys as whole words (longest first), null when there are none.
 */
class WordInfo(val values: Map<String, String>, val pattern: Regex?) {
    companion object {
        private val EMPTY = WordInfo(emptyMap(), null)

        fun empty(): WordInfo = EMPTY
    }
}
