package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The app's settings: one JSON object in settings.json in the data folder, one key a setting.
 * Every write goes to disk right away.
 */
object SettingsStore {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
    private var values: Map<String, JsonElement>? = null

    private val file: File get() = File(AppPaths.dataDir, "settings.json")

    /** Loads the settings off the UI thread when the window starts. */
    fun start(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) { reload() }
    }

    /** Reads the settings file again, dropping what was held in memory. */
    @Synchronized
    fun reload() {
        values = read()
    }

    /** The setting under [key], or null when it is unset or no longer reads as [serializer]. */
    @Synchronized
    fun <T> get(key: String, serializer: KSerializer<T>): T? {
        val element = loaded()[key] ?: return null
        return runCatching { json.decodeFromJsonElement(serializer, element) }
            .onFailure { AppLogger.w("SettingsStore", "Ignored the unreadable setting $key", it) }
            .getOrNull()
    }

    /** Stores [value] under [key] and writes the settings file. */
    @Synchronized
    fun <T> set(key: String, serializer: KSerializer<T>, value: T) {
        val next = loaded() + (key to json.encodeToJsonElement(serializer, value))
        values = next
        write(next)
    }

    private fun loaded(): Map<String, JsonElement> = values ?: read().also { values = it }

    private fun read(): Map<String, JsonElement> {
        val source = file
        if (!source.isFile) return emptyMap()
        return runCatching { json.parseToJsonElement(source.readText()) as JsonObject }
            .onFailure { AppLogger.w("SettingsStore", "Couldn't read ${source.name}; using defaults", it) }
            .getOrDefault(emptyMap())
    }

    /** Writes a temporary file and moves it over the old one, so a crash never leaves half a file. */
    private fun write(settings: Map<String, JsonElement>) {
        try {
            val target = file
            target.parentFile.mkdirs()
            val temp = File(target.parentFile, target.name + ".tmp")
            temp.writeText(json.encodeToString(JsonObject.serializer(), JsonObject(settings)))
            java.nio.file.Files.move(
                temp.toPath(), target.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            AppLogger.e("SettingsStore", "Couldn't save the settings", e)
        }
    }
}
