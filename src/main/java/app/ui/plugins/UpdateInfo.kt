package app.ui.plugins

/**
 * The newest release above the running version: its tag [version], [notes], the file to download
 * ([downloadUrl], [sizeBytes], [sha256]), a [subtitle] line, and every newer [releases] entry,
 * newest first.
 */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val releases: List<ReleaseEntry>,
    val sizeBytes: Long,
    val subtitle: String,
    val downloadUrl: String,
    val sha256: String,
)
