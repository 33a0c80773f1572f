package app.ui.plugins

import kotlinx.serialization.Serializable

/** The project's translations in one [language]: text key to text. */
@Serializable
data class SummaryState(val language: String = "", val strings: Map<String, String> = emptyMap()) {
    /** The texts by key. */
    fun summary(): Map<String, String> = strings
}
