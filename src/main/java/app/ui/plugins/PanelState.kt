package app.ui.plugins

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The open project's parameter profiles, read from the project's `.devscenario/params.json`
 * and read again whenever that file changes: each profile gives the flows' parameters their
 * values, and one of them is in use.
 */
class PanelState(projectName: String?) {
    private val file: File? = projectName?.let { File(ProjectLocation.of(it).file, ".devscenario/params.json") }
    private val mutableReports = MutableStateFlow<List<ReportState>>(emptyList())
    private val mutableReport = MutableStateFlow(ReportState(DEFAULT))
    private val mutableValues = MutableStateFlow<Map<String, String>>(emptyMap())
    private val watcher = file?.let { ProfileFileWatcher(it, ::load) }

    /** Every profile. */
    val reports: StateFlow<List<ReportState>> = mutableReports.asStateFlow()

    /** The profile in use. */
    val report: StateFlow<ReportState> = mutableReport.asStateFlow()

    /** The name of the profile in use. */
    val mode: String get() = report.value.name

    init {
        load()
    }

    /** The values of the profile in use. */
    fun values(): StateFlow<Map<String, String>> = mutableValues.asStateFlow()

    /** Stops following the file. */
    fun stop() {
        watcher?.stop()
    }

    private fun load() {
        val saved = file?.takeIf { it.isFile }
            ?.let { runCatching { PrettyJson.decodeFromString(Saved.serializer(), it.readText()) }.getOrNull() }
            ?: Saved()
        val profiles = saved.profiles.ifEmpty { listOf(ReportState(DEFAULT)) }
        mutableReports.value = profiles
        mutableReport.value = profiles.firstOrNull { it.name == saved.selected } ?: profiles.first()
        mutableValues.value = mutableReport.value.values
    }

    @Serializable
    private data class Saved(val profiles: List<ReportState> = emptyList(), val selected: String? = null)

    private companion object {
        const val DEFAULT = "Default"
    }
}
