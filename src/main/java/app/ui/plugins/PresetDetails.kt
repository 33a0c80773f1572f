package app.ui.plugins

/** What the preset editor's preview names: the modules and the scenarios. */
data class PresetDetails(val modules: List<ProjectModule>, val scenarios: List<ScenarioPreset>)
