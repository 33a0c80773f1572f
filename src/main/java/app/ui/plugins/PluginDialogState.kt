package app.ui.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plugins dialog's store: the marketplace's catalogue ([installed]), downloads in flight with
 * their progress and errors, and [refreshToken], which moves on after every change to what is
 * installed.
 */
class PluginDialogState {
    private val scope = supervisedScope(Dispatchers.IO)
    private val loading = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)
    private val inFlight = MutableStateFlow<Set<String>>(emptySet())
    private val progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    private val errors = MutableStateFlow<Map<String, String>>(emptyMap())
    private val token = MutableStateFlow(0)
    private var selectedId: String? = null

    /** The marketplace's catalogue. */
    val installed: StateFlow<List<InstalledPluginInfo>> = PluginMarketplace.listings
    val manifestLoading: StateFlow<Boolean> = loading.asStateFlow()
    val manifestError: StateFlow<String?> = error.asStateFlow()
    val downloading: StateFlow<Set<String>> = inFlight.asStateFlow()
    val downloadProgress: StateFlow<Map<String, Float>> = progress.asStateFlow()
    val downloadErrors: StateFlow<Map<String, String>> = errors.asStateFlow()
    val refreshToken: StateFlow<Int> = token.asStateFlow()

    /** Fetches the catalogue; a failure shows as [manifestError]. */
    suspend fun load() {
        loading.value = true
        error.value = withContext(Dispatchers.IO) {
            runCatching { PluginMarketplace.fetch() }.exceptionOrNull()
                ?.let { "Couldn't load the marketplace: ${it.message ?: it::class.simpleName}" }
        }
        loading.value = false
        token.update { it + 1 }
    }

    fun displayNameOf(id: String): String =
        PluginRegistry.descriptorOf(id)?.name ?: installed.value.firstOrNull { it.id == id }?.name ?: id

    /** The marketplace's version of an installed plugin when it is newer than the installed one. */
    fun updateVersionOf(id: String): String? {
        val current = PluginRegistry.descriptorOf(id)?.version ?: return null
        return installed.value.firstOrNull { it.id == id }?.version?.takeIf { compareVersions(it, current) > 0 }
    }

    /** Downloads and installs [entry]; an installed plugin is replaced by the marketplace's version. */
    fun requestInstall(entry: InstalledPluginInfo) {
        val id = entry.id
        if (id in inFlight.value) return
        inFlight.update { it + id }
        errors.update { it - id }
        progress.update { it + (id to 0f) }
        scope.launch {
            try {
                val zip = PluginMarketplace.download(id) { share -> progress.update { it + (id to share) } }
                PluginRegistry.install(id, zip)
            } catch (e: Exception) {
                AppLogger.w("PluginDialogState", "Couldn't install $id", e)
                errors.update { it + (id to "Couldn't install: ${e.message ?: e::class.simpleName}") }
            } finally {
                progress.update { it - id }
                inFlight.update { it - id }
                token.update { it + 1 }
            }
        }
    }

    fun select(id: String) {
        selectedId = id
    }

    fun findInstalled(id: String): PluginDescriptor? = PluginRegistry.descriptorOf(id)

    /** Deletes [plugin] from disk. */
    fun uninstall(plugin: PluginDescriptor) {
        PluginRegistry.uninstall(plugin.id)
        token.update { it + 1 }
    }

    fun setBusy(busy: Boolean) {
        loading.value = busy
    }

    /** Fetches the catalogue again. */
    fun reload() {
        scope.launch { load() }
    }
}
