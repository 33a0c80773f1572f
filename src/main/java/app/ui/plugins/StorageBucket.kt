/*
 * Bundles a labeled, colored storage entry whose size may be null, with a clear action that
 * returns a Long.
 */
package app.ui.plugins

import androidx.compose.ui.graphics.Color

internal data class StorageBucket(
    val label: String,
    val hint: String,
    val size: Long?,
    val color: Color,
    val clearMessage: String,
    val clear: () -> Long,
)
