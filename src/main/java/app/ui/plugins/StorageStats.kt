/*
 * Holds byte sizes of three storage areas, each null by default.
 */
package app.ui.plugins

data class StorageStats(
    val cache: Long? = null,
    val runnerArtifacts: Long? = null,
    val updates: Long? = null,
)
