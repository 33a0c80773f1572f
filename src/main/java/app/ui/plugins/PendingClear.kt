/*
 * Groups title and message text with a clear callback that returns a Long.
 */
package app.ui.plugins

private data class PendingClear(
    val title: String,
    val message: String,
    val clear: () -> Long,
)
