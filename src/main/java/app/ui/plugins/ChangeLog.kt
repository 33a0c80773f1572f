package app.ui.plugins

/**
 * Release notes read as a change log: a leading paragraph is the [summary]; lines starting "- "
 * or "* " under a "New" or "Fixes" heading are [newItems] or [fixItems]. Notes with none of these
 * are [isGeneric].
 */
class ChangeLog(val summary: String?, val newItems: List<String>, val fixItems: List<String>) {
    val isGeneric: Boolean get() = summary == null && newItems.isEmpty() && fixItems.isEmpty()

    companion object {
        fun parse(notes: String): ChangeLog {
            val summary = StringBuilder()
            val newItems = mutableListOf<String>()
            val fixItems = mutableListOf<String>()
            var section: MutableList<String>? = null
            var beforeAny = true
            for (raw in notes.lines()) {
                val line = raw.trim()
                val heading = line.trimStart('#').trim().trimEnd(':').lowercase()
                when {
                    line.isEmpty() -> if (summary.isNotEmpty()) beforeAny = false
                    heading in setOf("new", "added", "features") -> { section = newItems; beforeAny = false }
                    heading in setOf("fixes", "fixed", "bug fixes") -> { section = fixItems; beforeAny = false }
                    line.startsWith("- ") || line.startsWith("* ") -> {
                        section?.add(line.drop(2).trim())
                        beforeAny = false
                    }
                    beforeAny && !line.startsWith("#") -> summary.append(if (summary.isEmpty()) line else " $line")
                }
            }
            return ChangeLog(summary.toString().ifEmpty { null }, newItems, fixItems)
        }
    }
}
