package app.ui.plugins

import ge.devtool.app.model.AppProfile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The open project's app profiles (the apps under test, each with its Android package and iOS
 * bundle id), read from the project's `.devscenario/apps.json` and read again whenever that
 * file changes; one of them is in use.
 */
class AppProfiles(val name: String?) {
    private val root: File? = name?.let { ProjectLocation.of(it).file }
    private val file: File? = root?.let { File(it, ".devscenario/apps.json") }
    private val mutableProfiles = MutableStateFlow<List<AppProfile>>(emptyList())
    private val mutableProfile = MutableStateFlow<AppProfile?>(null)
    private val mutablePath = MutableStateFlow(root?.absolutePath)
    private val selectedName = MutableStateFlow<String?>(null)
    private val watcher = file?.let { ProfileFileWatcher(it, ::load) }

    /** The app profile in use, or null when the project has none. */
    val profile: StateFlow<AppProfile?> = mutableProfile.asStateFlow()

    init {
        load()
    }

    fun appProfiles(): StateFlow<List<AppProfile>> = mutableProfiles.asStateFlow()

    /** The project folder's path. */
    fun path(): String? = mutablePath.value

    fun pathFlow(): StateFlow<String?> = mutablePath.asStateFlow()

    /** The name of the app profile in use. */
    fun idFlow(): StateFlow<String?> = selectedName

    /** Stops following the file. */
    fun stop() {
        watcher?.stop()
    }

    private fun load() {
        val saved = file?.takeIf { it.isFile }
            ?.let { runCatching { PrettyJson.decodeFromString(Saved.serializer(), it.readText()) }.getOrNull() }
            ?: Saved()
        val profiles = saved.apps.map { AppProfile(it.name, it.androidPackageId, it.iosAppId) }
        mutableProfiles.value = profiles
        mutableProfile.value = profiles.firstOrNull { it.name == saved.selected } ?: profiles.firstOrNull()
        selectedName.value = mutableProfile.value?.name
    }

    @Serializable
    private data class App(val name: String, val androidPackageId: String? = null, val iosAppId: String? = null)

    @Serializable
    private data class Saved(val apps: List<App> = emptyList(), val selected: String? = null)
}
