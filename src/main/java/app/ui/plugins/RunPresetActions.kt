package app.ui.plugins

/** The run dialog's preset actions: save one, rename one (old, new name), delete one by name. */
data class RunPresetActions(
    val save: (PresetRecord) -> Unit,
    val rename: (String, String) -> Unit,
    val delete: (String) -> Unit,
)
