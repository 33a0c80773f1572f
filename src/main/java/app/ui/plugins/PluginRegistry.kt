package app.ui.plugins

import ge.devtool.app.plugin.api.Plugin
import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLClassLoader
import kotlin.concurrent.thread
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The plugins the app knows; at start it finds the ones installed in the data folder's `plugins`,
 * one folder a plugin holding its package (plugin.json, page.md for its tab page, and JARs with its
 * code). Which installed plugins are on is the `plugins.enabled` setting. While a project is open,
 * the code of each plugin that is on runs, with a class loader of its own; the registry is then on
 * the [EffectBus], where the screen's navigator answers the commands that reach it.
 */
object PluginRegistry : EffectBus.EffectListener {
    private const val ENABLED_KEY = "plugins.enabled"
    private const val OUTDATED_KEY = "plugins.outdated"
    private val idList = ListSerializer(String.serializer())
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
    private var builtIn: List<LoadedPlugin> = emptyList()
    /** The plugins marked before this start as having new versions: off until updated. */
    private var outdated: Set<String> = emptySet()
    private val running = mutableMapOf<String, Running>()

    private class Running(val descriptor: PluginDescriptor, val plugin: Plugin, val loader: URLClassLoader) {
        val loaded = LoadedPlugin(descriptor.id, plugin.body)
    }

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
        outdated = SettingsStore.get(OUTDATED_KEY, idList).orEmpty().toSet()
        installedIds = pluginsDir.listFiles().orEmpty().filter { it.isDirectory }.map { it.name }.sorted()
        AppLogger.i("PluginRegistry", "${installedIds.size} plugin(s) installed")
        rescan()
        if (outdated.isNotEmpty() && PluginUpdateStore.remindLater.value) thread(isDaemon = true, name = "plugin-updates") {
            outdated.forEach { id ->
                runCatching { install(id, PluginMarketplace.download(id) {}) }
                    .onFailure { AppLogger.w("PluginRegistry", "Couldn't update $id after the restart", it) }
            }
        }
    }

    /** The installed plugins with new versions: from the next start they stay off until updated. */
    fun markOutdated(ids: List<String>) = SettingsStore.set(OUTDATED_KEY, idList, ids)

    /** The update policy changed: the plugins it turns off leave, or come back. */
    fun policyChanged() = publish()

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
        outdated = outdated - id
        SettingsStore.get(OUTDATED_KEY, idList)?.let { SettingsStore.set(OUTDATED_KEY, idList, it - id) }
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
        builtIn = loaded
        syncCode()
    }

    /** No project is open, or another one opens: the session's plugins go. */
    fun reset() {
        EffectBus.unregister(this)
        builtIn = emptyList()
        hostContext = null
        syncCode()
    }

    /** The screen's navigator: the listener on the bus registered last, the registry aside. */
    private fun navigator() = EffectBus.listeners().lastOrNull { it !== this }

    override val destinations: List<EffectBus.Destination> get() = navigator()?.destinations.orEmpty()

    override fun execute(command: String): String? {
        // With no screen showing, the command waits in the bus's inbox for one, as it would without the registry.
        val navigator = navigator() ?: return EffectBus.inbox().post(command).let { null }
        return navigator.execute(command)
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
        syncCode()
    }

    /**
     * What the license and the trial allow, as last handed on and as a pretended plan narrows it
     * ([LicenseSimulator]); locked until the first hand-on.
     */
    var entitlements = Entitlements(licensed = false, trialDaysLeft = 0)
        get() = LicenseSimulator.narrow(field)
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
            it.id in enabled.value && PluginPolicy.isAllowed(it.id) && !PluginPolicy.isBlocked(it.id) &&
                it.id !in outdated && it.id !in UpdatePolicyStore.state.value.disabledPlugins
        }
        syncCode()
    }

    /** Runs the code of each plugin that is on while a project is open and the kill switch is off, and lets go of the rest. */
    @Synchronized
    private fun syncCode() {
        val context = hostContext.takeUnless { UpdatePolicyStore.state.value.killSwitch }
        val wanted = if (context == null) emptyMap() else active.value.filter { manifests[it.id]?.main != null }.associateBy { it.id }
        running.keys.filter { running[it]?.descriptor != wanted[it] }.forEach { id -> running.remove(id)?.let(::stop) }
        (wanted - running.keys).values.forEach { descriptor -> start(descriptor, context!!)?.let { running[descriptor.id] = it } }
        session.value = PluginSelection((builtIn + running.values.map { it.loaded }).associateBy { it.id })
    }

    private fun start(descriptor: PluginDescriptor, context: PluginContext): Running? {
        val jars = File(pluginsDir, descriptor.id).listFiles().orEmpty().filter { it.extension == "jar" }
        val loader = URLClassLoader(jars.map { it.toURI().toURL() }.toTypedArray(), PluginRegistry::class.java.classLoader)
        return runCatching {
            val plugin = loader.loadClass(manifests.getValue(descriptor.id).main).getDeclaredConstructor().newInstance() as Plugin
            plugin.start(context)
            Running(descriptor, plugin, loader)
        }.onFailure {
            AppLogger.w("PluginRegistry", "Couldn't load the plugin ${descriptor.id}", it)
            loader.close()
        }.getOrNull()
    }

    private fun stop(code: Running) {
        runCatching { code.plugin.close() }.onFailure { AppLogger.w("PluginRegistry", "${code.descriptor.id} failed to close", it) }
        code.loader.close()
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
