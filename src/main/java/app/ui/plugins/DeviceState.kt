package app.ui.plugins

import androidx.compose.runtime.Immutable
import ge.devtool.app.model.ConnectedDevice

/**
 * The open workspace's UI state: one snapshot of the project's store ([AppStore]), its profiles
 * and the chain server, built each composition by [rememberScreenState]. Screens read it and
 * act through [commands].
 */
@Immutable
data class DeviceState(
    val units: List<FileSnapshot>,
    val folders: List<ProjectFolder>,
    val scenarios: List<ScenarioPreset>,
    val entries: List<GlossaryEntry>,
    val chains: List<ChainPreset>,
    val modules: List<ProjectModule>,
    val bindings: Map<String, String>,
    val settings: Map<String, String>,
    val config: Map<String, String>,
    val listItems: List<String>,
    val viewState: Map<String, Int>,
    val devices: List<ConnectedDevice>,
    val tags: List<String>,
    val enabled: Set<String>,
    val selectedDevice: ConnectedDevice?,
    val filters: Set<String>,
    val reports: List<ReportState>,
    val report: ReportState?,
    val summary: SummaryState?,
    val detail: String?,
    val ready: Boolean,
    val progress: Float?,
    val settingsMap: Map<String, String>,
    val options: Map<String, List<String>>,
    val paths: List<String>,
    val rows: Map<String, List<String>>,
    val links: List<LinkRef>,
    val commands: CommandSet,
    /** Each flow's latest run record, by flow id. */
    val flowRuns: Map<String, BindingItem> = emptyMap(),
    /** The scenario run going on or last ended. */
    val currentFlow: FlowDetail? = null,
    /** The chain run going on or last ended. */
    val currentChain: ChainSpec? = null,
    /** The finished runs, newest last. */
    val runHistory: List<RunReport> = emptyList(),
    /** The project's presets list: what runs its scenarios and chains. */
    val triggers: List<LinkItem> = emptyList(),
    /** The flow writes so far (edits in either pane, reverts, reformats): each one has the editors read their flow again. */
    val writes: Int = 0,
) {
    fun findFlow(id: String): FileSnapshot? = units.firstOrNull { it.id == id }

    fun findScenario(id: String): ScenarioPreset? = scenarios.firstOrNull { it.id == id }

    fun findChain(id: String): ChainPreset? = chains.firstOrNull { it.id == id }

    /** Scenario [id]'s run, while it is the scenario run going on or last ended. */
    fun pipelineRun(id: String): FlowDetail? = currentFlow?.takeIf { it.scenarioId() == id }

    /** Flow [id]'s run state: running while one of [links] (the steps running flows are at) is in it. */
    fun runState(id: String): RunState? = if (links.any { it.id == id }) RunState.RUNNING else null

    /** Flow [id]'s file and text as they are on disk now, or null when it can't be read. */
    fun openFlow(id: String): FlowFile? =
        findFlow(id)?.let { flow -> runCatching { FlowFile(id, flow.file, flow.file.readText()) }.getOrNull() }
}
