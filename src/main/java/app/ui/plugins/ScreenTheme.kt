package app.ui.plugins

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The open project's translations, read from the project's `.devscenario/translations.json`
 * and read again whenever that file changes.
 */
class ScreenTheme(projectName: String?) {
    private val file: File? = projectName?.let { File(ProjectLocation.of(it).file, ".devscenario/translations.json") }
    private val mutableSummary = MutableStateFlow(SummaryState())
    private val watcher = file?.let { ProfileFileWatcher(it, ::load) }

    /** The translations in use. */
    val summary: StateFlow<SummaryState> = mutableSummary.asStateFlow()

    init {
        load()
    }

    /** Stops following the file. */
    fun stop() {
        watcher?.stop()
    }

    private fun load() {
        mutableSummary.value = file?.takeIf { it.isFile }
            ?.let { runCatching { PrettyJson.decodeFromString(SummaryState.serializer(), it.readText()) }.getOrNull() }
            ?: SummaryState()
    }
}
