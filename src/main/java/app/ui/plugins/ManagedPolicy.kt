package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The organisation's policy for a managed install: managed-policy.json in the data folder. A
 * managed install is updated by the organisation, so the app doesn't update itself.
 */
object ManagedPolicy {
    @Serializable
    private data class Policy(val managed: Boolean = false)

    private val json = Json { ignoreUnknownKeys = true }
    val file: File get() = File(AppPaths.dataDir, "managed-policy.json")

    @Volatile
    private var policy: Policy? = null

    val managed: Boolean get() = (policy ?: read().also { policy = it }).managed

    /** Reads the file again. */
    fun reload() {
        policy = read()
    }

    private fun read(): Policy {
        if (!file.isFile) return Policy()
        return runCatching { json.decodeFromString<Policy>(file.readText()) }
            .onFailure { AppLogger.w("ManagedPolicy", "Unreadable ${file.name}: ${it.message}") }
            .getOrDefault(Policy())
    }
}
