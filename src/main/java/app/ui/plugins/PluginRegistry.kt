package app.ui.plugins

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The plugins the app knows; at start it finds the ones installed in the data folder's `plugins`,
 * one folder a plugin holding its package (plugin.json, and page.md for its tab page). Which
 * installed plugins are on is the `plugins.enabled` setting.
 */
object PluginRegistry {
    private const val ENABLED_KEY = "plugins.enabled"
    private val json = Json { ignoreUnknownKeys = true }
    private val pluginsDir: File get() = File(AppPaths.dataDir, "plugins")
    private var installedIds: List<String> = emptyList()
    private var manifests: Map<String, InstalledPluginInfo> = emptyMap()
    private val mutableEntries = MutableStateFlow<List<PluginDescriptor>>(emptyList())
    private val enabled = MutableStateFlow<Set<String>>(emptySet())
    private val active = MutableStateFlow<List<PluginDescriptor>>(emptyList())
    private val session = MutableStateFlow(PluginSelection())
    @Volatile private var changing = false
    private var hostContext: PluginContext? = null
    private var consoleId: () -> String? = { null }

    /** The installed plugins' descriptors, by name. */
    val entries: StateFlow<List<PluginDescriptor>> = mutableEntries.asStateFlow()

    /** The plugins that show as tabs: installed, on, in the plan and not blocked. */
    val plugins: StateFlow<List<PluginDescriptor>> = active.asStateFlow()

    /** The plugins the open project's session loaded. */
    @get:JvmName("getSelection")
    val state: StateFlow<PluginSelection> = session.asStateFlow()

    /** [scanInstalled] lists the installed plugins' folders; the folder is made either way. */
    fun initialize(scanInstalled: Boolean) {
        pluginsDir.mkdirs()
        if (!scanInstalled) return
        installedIds = pluginsDir.listFiles().orEmpty().filter { it.isDirectory }.map { it.name }.sorted()
        AppLogger.i("PluginRegistry", "${installedIds.size} plugin(s) installed")
        rescan()
    }

    /** The ids of the installed plugins that are on. */
    @JvmName("getLoaded")
    fun enabledPluginIds(): StateFlow<Set<String>> = enabled.asStateFlow()

    /** Whether the installed plugin [id] is on now, as the plan gate lets it be. */
    @JvmName("isEnabled")
    fun currentValue(id: String): Boolean = plugins.value.any { it.id == id }

    fun isInstalled(id: String): Boolean = id in manifests

    /** The installed plugin's folder, or null when [id] isn't installed. */
    fun localPath(id: String): String? = if (isInstalled(id)) File(pluginsDir, id).path else null

    fun descriptorOf(id: String): PluginDescriptor? = mutableEntries.value.firstOrNull { it.id == id }

    /** The plan an installed plugin belongs to, or null when every plan includes it. */
    fun planOf(id: String): String? = manifests[id]?.plan

    /** The installed plugin's tab page (its page.md), or null when it brings none. */
    fun namedContentFor(id: String): String? =
        File(File(pluginsDir, id), "page.md").takeIf { isInstalled(id) && it.isFile }?.readText()?.trim()

    /** Turns [id] on, so it mounts as a tab. */
    fun markForInstall(id: String) = setEnabled(enabled.value + id)

    /** Turns [id] off. */
    fun clearMark(id: String) = setEnabled(enabled.value - id)

    /** Unpacks [zip], a plugin package, as the plugin [id] (replacing what was installed); a new one is turned on. */
    fun install(id: String, zip: ByteArray): PluginDescriptor = changingFiles {
        val update = isInstalled(id)
        val target = File(pluginsDir, id)
        val staging = File(pluginsDir, ".$id.new").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                val file = File(staging, entry.name)
                check(file.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { "bad entry ${entry.name}" }
                file.parentFile.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
        }
        val manifest = json.decodeFromString(InstalledPluginInfo.serializer(), File(staging, "plugin.json").readText())
        check(manifest.id == id) { "the package holds ${manifest.id}, not $id" }
        target.deleteRecursively()
        check(staging.renameTo(target)) { "couldn't move $id into place" }
        rescan()
        if (!update) markForInstall(id)
        descriptorOf(id)!!
    }

    /** Deletes the installed plugin [id] from disk. */
    fun uninstall(id: String) = changingFiles {
        File(pluginsDir, id).deleteRecursively()
        setEnabled(enabled.value - id)
        rescan()
    }

    private fun <T> changingFiles(change: () -> T): T {
        changing = true
        try {
            return change()
        } finally {
            changing = false
        }
    }

    /** The open project's session brings [loaded], replacing what the last one brought. */
    fun setPlugins(loaded: List<LoadedPlugin>) {
        session.value = PluginSelection(loaded.associateBy { it.id })
    }

    /** No project is open, or another one opens: the session's plugins go. */
    fun reset() {
        session.value = PluginSelection()
        hostContext = null
    }

    /** Which plugins are on, for the host API. */
    fun statusFlow(): StateFlow<List<PluginDescriptor>> = plugins

    /** Where the session's plugins read the console id from. */
    fun setProvider(provider: () -> String?) {
        consoleId = provider
    }

    fun nowMillis(): Long = System.currentTimeMillis()

    /** The installed plugins as of [wallMs]; null while an install or uninstall is under way. */
    fun snapshotAt(wallMs: Long): PluginSnapshot? =
        if (changing) null else PluginSnapshot(wallMs, mutableEntries.value, enabled.value)

    /** The open project's session hands its plugins [context]; [snapshot] is what they start from. */
    fun install(context: PluginContext, snapshot: PluginSnapshot) {
        hostContext = context
        AppLogger.i("PluginRegistry", "${snapshot.enabled.size} of ${snapshot.installed.size} plugin(s) on for ${context.projectName ?: "no project"}")
    }

    /** What the license and the trial allow, as last handed on; locked until the first hand-on. */
    var entitlements = Entitlements(licensed = false, trialDaysLeft = 0)
        private set

    /** The license or trial changed: plugins outside the plan leave the tabs, or come back. */
    fun setEntitlements(state: Entitlements) {
        entitlements = state
        publish()
    }

    fun setLicensed(valid: Boolean) = publish()

    private fun rescan() {
        manifests = pluginsDir.listFiles().orEmpty()
            .filter { File(it, "plugin.json").isFile }
            .mapNotNull { dir ->
                runCatching { json.decodeFromString(InstalledPluginInfo.serializer(), File(dir, "plugin.json").readText()) }
                    .onFailure { AppLogger.w("PluginRegistry", "Skipped the unreadable plugin ${dir.name}", it) }
                    .getOrNull()?.takeIf { it.id == dir.name }
            }
            .associateBy { it.id }
        installedIds = manifests.keys.sorted()
        mutableEntries.value = manifests.values.map { it.toDescriptor() }.sortedBy { it.name.lowercase() }
        // Unset, every installed plugin is on.
        val saved = SettingsStore.get(ENABLED_KEY, ListSerializer(String.serializer()))?.toSet() ?: manifests.keys
        enabled.value = saved intersect manifests.keys
        publish()
    }

    private fun setEnabled(ids: Set<String>) {
        enabled.value = ids intersect manifests.keys
        SettingsStore.set(ENABLED_KEY, ListSerializer(String.serializer()), enabled.value.sorted())
        publish()
    }

    private fun publish() {
        active.value = mutableEntries.value.filter {
            it.id in enabled.value && PluginPolicy.isAllowed(it.id) && !PluginPolicy.isBlocked(it.id)
        }
    }

    private fun InstalledPluginInfo.toDescriptor() = PluginDescriptor(
        id = id,
        name = name,
        description = description,
        version = version,
        category = runCatching { PluginCategory.valueOf(category.uppercase()) }.getOrDefault(PluginCategory.INTEGRATIONS),
        dependencies = dependencies,
        releaseNotes = releaseNotes,
        icon = icon,
    )
}
