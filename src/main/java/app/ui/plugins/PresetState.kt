package app.ui.plugins

/**
 * What presets are worked out from: the modules, scenarios ([configPresets]) and chains
 * ([chainGroups]) of the project, its presets, and the entries picked in the preset editor.
 */
data class PresetState(
    val modules: List<ProjectModule>,
    val configPresets: List<ScenarioPreset>,
    val chainGroups: List<ChainPreset>,
    val presets: List<LinkItem>,
    val selectedRefs: List<PresetRef> = emptyList(),
)
