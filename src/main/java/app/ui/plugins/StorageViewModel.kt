/*
 * Keeps Compose-observable storage state: loadStats measures the three areas on the IO dispatcher
 * and replaces stats in one assignment, while clearBucket runs a caller-supplied clearing function
 * on IO, then posts a freed-bytes message and bumps freedCount.
 */
package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageViewModel {
    var stats by mutableStateOf(StorageStats())
        private set
    var freedCount by mutableStateOf(0)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    suspend fun loadStats() {
        stats = withContext(Dispatchers.IO) {
            StorageStats(
                cache = AppPaths.cacheSize(),
                runnerArtifacts = AppPaths.runnerArtifactsSize(),
                updates = AppPaths.updatesSize()
            )
        }
    }

    fun clearBucket(scope: CoroutineScope, clear: () -> Long) {
        scope.launch {
            val freed = withContext(Dispatchers.IO) { clear() }
            message = "Freed ${formatByteSize(freed)}"
            // Incremented on every completed clear, so it changes even when the freed amount and
            // message text repeat.
            freedCount += 1
        }
    }
}
