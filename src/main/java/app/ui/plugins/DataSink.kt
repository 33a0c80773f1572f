package app.ui.plugins

/** Where the network calls an iPhone reports go: each is redacted, then saved. */
interface DataSink {
    /** The value with its secrets masked, or null to drop it. */
    fun redact(rawValue: String): String?

    suspend fun save(sanitizedValue: String)
}
