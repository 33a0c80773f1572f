/*
 * Shows how much space the data folder's cache, run artifacts and downloaded updates use, as a
 * split usage bar and one row per bucket, above the stored secrets. A remembered StorageViewModel
 * holds the sizes and an optional message. Each bucket carries a clear function built on
 * clearFolder. The model runs that function in the screen's coroutine scope, but only after the
 * user accepts a ConfirmDialog. A size that is still null shows as "…" and counts as zero in every
 * total.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.GhostActionButton
import java.io.File

/** Storage: how much the data folder's cache, run artifacts and downloaded updates take, each clearable, then the stored secrets. */
@Composable
fun StorageScreen() {
    // Remembered, so the model and its loaded sizes survive recomposition but are made again when
    // the screen re-enters composition.
    val model = remember { StorageViewModel() }
    // This scope is handed to clearBucket and is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The bucket that is waiting for confirmation; while it is non-null, the ConfirmDialog at the
    // end is shown.
    var confirm by remember { mutableStateOf<StorageBucket?>(null) }
    // Sizes are read again after each clear.
    LaunchedEffect(model.freedCount) { model.loadStats() }

    val stats = model.stats
    // The buckets are rebuilt on each recomposition from the latest stats. Each clear lambda
    // returns the bytes clearFolder reports as freed.
    val buckets = listOf(
        StorageBucket("Cache", "Thumbnails, indexes and other files made again when needed.", stats.cache,
            ConductorChromeTokens.indigo, "Removes the cache. It fills again as you work.") { clearFolder(AppPaths.cacheDir) },
        StorageBucket("Run artifacts", "Screenshots, logs and recordings of past runs.", stats.runnerArtifacts,
            ConductorChromeTokens.pass, "Removes the screenshots, logs and recordings of past runs.") { clearFolder(AppPaths.runnerArtifactsDir) },
        StorageBucket("Downloaded updates", "Update files kept after download.", stats.updates,
            ConductorChromeTokens.warn, "Removes the downloaded update files; a later update downloads again.") { clearFolder(AppPaths.updatesDir) },
    )

    PageHeader("Storage", "What Dev Scenario keeps on this computer")
    // When model.message is set, it replaces the total. Otherwise the total adds the bucket sizes
    // with null as zero: sizes 1048576, null and 2097152 give 3145728 bytes before formatting.
    DetailRow("Usage", model.message ?: "${formatByteSize(buckets.sumOf { it.size ?: 0L })} in ${AppPaths.dataDir.name}") {
        UsageBar(buckets)
    }
    buckets.forEach { bucket ->
        DetailRow(bucket.label, bucket.hint) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(bucket.color))
                Text(bucket.size?.let(::formatByteSize) ?: "…", color = ConductorChromeTokens.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Clear is disabled for an empty or not yet measured bucket, so no confirmation
                // can open for it.
                GhostActionButton("Clear", enabled = (bucket.size ?: 0L) > 0L, onClick = { confirm = bucket })
            }
        }
    }
    SecretsStorage()

    // confirm is reset before clearBucket is called, so the dialog is gone on the next
    // recomposition whatever the clear does. Dismissing the dialog only resets confirm.
    confirm?.let { bucket ->
        ConfirmDialog(
            title = "Clear ${bucket.label.lowercase()}?",
            message = bucket.clearMessage,
            confirmLabel = "Clear",
            onConfirm = {
                confirm = null
                model.clearBucket(scope, bucket.clear)
            },
            onDismiss = { confirm = null },
        )
    }
}

/** One bar split by each bucket's share of the total, in the buckets' colours. */
@Composable
private fun UsageBar(buckets: List<StorageBucket>) {
    // This is the same null-as-zero total as the Usage label, so the segment weights add up to 1.
    val total = buckets.sumOf { it.size ?: 0L }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp).height(8.dp).clip(RoundedCornerShape(4.dp)).background(ConductorChromeTokens.bg3)) {
        // A zero total draws only the bg3 track, which also keeps the division below from dividing
        // by zero.
        if (total > 0L) {
            // Zero and null sizes are filtered out because Modifier.weight needs a positive value,
            // which also makes the !! below hold. Sizes of 300 and 100 give weights 0.75 and 0.25.
            buckets.filter { (it.size ?: 0L) > 0L }.forEach { bucket ->
                Box(Modifier.weight(bucket.size!!.toFloat() / total).fillMaxHeight().background(bucket.color))
            }
        }
    }
}

/** Empties [dir], keeping the folder; returns the bytes freed. */
private fun clearFolder(dir: File): Long {
    // Counts only regular files under dir, at any depth.
    fun size() = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    val before = size()
    // listFiles gives null for a missing or unreadable dir, and orEmpty turns that into doing
    // nothing. The children are deleted rather than dir itself, so the folder stays.
    dir.listFiles().orEmpty().forEach { it.deleteRecursively() }
    // The freed bytes are measured rather than assumed: files that fail to delete still count in
    // the second size, so a partial clear returns only what actually went.
    return before - size()
}
