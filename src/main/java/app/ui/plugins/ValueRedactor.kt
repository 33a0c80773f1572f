package app.ui.plugins

/** Masks credentials in a logged network call: auth and cookie headers, and token-like query values. */
class ValueRedactor {
    private val header = Regex("(?im)^(\\s*(?:authorization|proxy-authorization|cookie|set-cookie|x-api-key)\\s*:\\s*).*$")
    private val query = Regex("(?i)([?&](?:token|access_token|api_key|apikey|key|password|secret)=)[^&\\s]*")

    /** Null for a blank value. */
    fun redact(rawValue: String): String? {
        if (rawValue.isBlank()) return null
        return rawValue.replace(header, "$1***").replace(query, "$1***")
    }
}
