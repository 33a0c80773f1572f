package app.ui.plugins

import ge.devtool.app.model.AppProfile

/** What the flow editor works with: the workspace, the live and step run modes with their switches, whether the run console is open, the project's app profiles. */
data class FlowEditorConfig(
    val device: DeviceState,
    val liveMode: Boolean,
    val onToggleLiveMode: () -> Unit,
    val stepMode: Boolean,
    val onToggleStepMode: () -> Unit,
    val consoleExpanded: Boolean,
    val profiles: List<AppProfile>,
)
