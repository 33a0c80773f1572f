package app.ui.plugins

/** The run presets' actions: a new one, edit one by name, assign one (name) to a scenario or chain. */
data class SavedPresetActions(
    val onNew: () -> Unit,
    val onEdit: (String) -> Unit,
    val onAssign: (String, EditTarget) -> Unit,
)
