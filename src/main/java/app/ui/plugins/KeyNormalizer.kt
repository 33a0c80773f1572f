package app.ui.plugins

/** The kinds a queued run names: "scenario" (also called a pipeline) or "chain". */
object KeyNormalizer {
    fun normalize(key: String): String = when (val kind = key.lowercase()) {
        "pipeline" -> "scenario"
        else -> kind
    }
}
