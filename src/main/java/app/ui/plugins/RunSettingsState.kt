package app.ui.plugins

import kotlinx.serialization.Serializable

/** The persisted run settings that [RunSettingsStore] holds. */
@Serializable
data class RunSettingsState(
    /** How long a step waits for an element, in ms; null is the 10s default. */
    val waitTimeoutMs: Long? = null,
    /** List the screen's texts, ids and labels in the run console when a step fails. */
    val printElementsOnFailure: Boolean = true,
)
