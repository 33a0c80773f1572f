package app.ui.plugins

import kotlinx.serialization.Serializable

/** A saved run preset: its name and how its runs go. */
@Serializable
data class PresetRecord(
    val name: String,
    val sortOrder: SortOrder,
    val device: String?,
    val retries: Int,
    val parallel: Boolean,
    val stopOnFailure: Boolean,
    val timeoutSeconds: Int,
    val lastRun: Long?,
)
