package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/** The project's presets list (named sets of scenarios and chains to run), kept in [file]. */
class PresetStore(private val file: File) {
    private val mutablePresets = MutableStateFlow(read())

    val presets: StateFlow<List<LinkItem>> = mutablePresets.asStateFlow()

    /**
     * Saves [preset] in place of [originalName] (a new one when null) when its name is not blank
     * and no other preset has it; false, saving nothing, otherwise.
     */
    fun matches(preset: LinkItem, originalName: String?): Boolean {
        val name = preset.name.trim()
        val list = presets.value
        if (name.isEmpty() || list.any { it.name == name && it.name != originalName }) return false
        val saved = preset.copy(name = name)
        val index = list.indexOfFirst { it.name == originalName }
        write(if (originalName == null || index < 0) list + saved else list.toMutableList().apply { set(index, saved) })
        return true
    }

    fun delete(name: String) {
        write(presets.value.filterNot { it.name == name })
    }

    private fun read(): List<LinkItem> {
        if (!file.isFile) return emptyList()
        return runCatching { PrettyJson.decodeFromString(ListSerializer(LinkItem.serializer()), file.readText()) }
            .onFailure { AppLogger.w("PresetStore", "Couldn't read ${file.name}", it) }
            .getOrDefault(emptyList())
    }

    private fun write(list: List<LinkItem>) {
        mutablePresets.value = list
        runCatching { file.parentFile?.mkdirs(); file.writeText(PrettyJson.encodeToString(ListSerializer(LinkItem.serializer()), list)) }
            .onFailure { AppLogger.e("PresetStore", "Couldn't save the presets list", it) }
    }
}
