/*
 * Keeps the PresetRecord list in a StateFlow, read once from the JSON file when the repository is
 * built. Each change computes a new list from presets.value and passes it to write, which
 * publishes it on the flow and then rewrites the whole file. Read and write errors are logged and
 * swallowed, so after a failed write the in-memory list can differ from the file.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/** The project's run presets, one name each, kept in [file]. */
class PresetRepository(private val file: File) {
    private val mutablePresets = MutableStateFlow(read())

    val presets: StateFlow<List<PresetRecord>> = mutablePresets.asStateFlow()

    /** Adds [preset], or replaces the preset of its name. */
    fun save(preset: PresetRecord) {
        val list = presets.value
        val index = list.indexOfFirst { it.name == preset.name }
        // An existing name is replaced at its position; a new name is appended at the end.
        write(if (index < 0) list + preset else list.toMutableList().apply { set(index, preset) })
    }

    /** Renames [oldName] to [newName]; false when there is no [oldName] or [newName] is blank or taken. */
    fun rename(oldName: String, newName: String): Boolean {
        val name = newName.trim()
        val list = presets.value
        // The new name is trimmed but oldName is matched as given; renaming a preset to its own
        // name passes, while " ab " fails when another preset is already named "ab".
        if (name.isEmpty() || list.none { it.name == oldName } || list.any { it.name == name && it.name != oldName }) return false
        write(list.map { if (it.name == oldName) it.copy(name = name) else it })
        return true
    }

    fun delete(name: String) {
        write(presets.value.filterNot { it.name == name })
    }

    private fun read(): List<PresetRecord> {
        if (!file.isFile) return emptyList()
        return runCatching { PrettyJson.decodeFromString(ListSerializer(PresetRecord.serializer()), file.readText()) }
            .onFailure { AppLogger.w("PresetRepository", "Couldn't read ${file.name}", it) }
            .getOrDefault(emptyList())
    }

    private fun write(list: List<PresetRecord>) {
        // The flow is updated before the disk write, so the UI shows the change even if writing
        // fails.
        mutablePresets.value = list
        runCatching { file.parentFile?.mkdirs(); file.writeText(PrettyJson.encodeToString(ListSerializer(PresetRecord.serializer()), list)) }
            .onFailure { AppLogger.e("PresetRepository", "Couldn't save the presets", it) }
    }
}
