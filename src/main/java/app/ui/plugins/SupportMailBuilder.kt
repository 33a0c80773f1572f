package app.ui.plugins

import java.net.URLEncoder

/** Builds the mailto: link that opens a support mail in the user's mail program. */
object SupportMailBuilder {
    private const val ADDRESS = "support@app.example"

    fun build(subject: String, body: String): String =
        "mailto:$ADDRESS?subject=${encode(subject)}&body=${encode(body)}"

    // URLEncoder writes spaces as "+", which mail programs show as is; mailto wants %20.
    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")
}
