package app.ui.plugins

/** Reads a flow's duration as people write it ("90", "45s", "2m", "1h 30m", "1m30s") in seconds. */
object DurationParser {
    private val part = Regex("(\\d+)\\s*([hms]?)")

    /** The seconds [text] stands for; 0 when it doesn't read as a duration. */
    fun parse(text: String): Int {
        val trimmed = text.trim().lowercase()
        if (trimmed.isEmpty() || part.replace(trimmed, "").isNotBlank()) return 0
        return part.findAll(trimmed).sumOf { match ->
            val amount = match.groupValues[1].toInt()
            when (match.groupValues[2]) {
                "h" -> amount * 3600
                "m" -> amount * 60
                else -> amount
            }
        }
    }
}
