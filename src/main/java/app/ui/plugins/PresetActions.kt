package app.ui.plugins

/** The presets panel's actions: new, open one by name, run one on devices (serials), copy a preview, open a scenario or chain. */
data class PresetActions(
    val onNewPreset: () -> Unit,
    val onSelectPreset: (String) -> Unit,
    val onApplyPresetTo: (String, List<String>) -> Unit,
    val onCopyPreview: (String) -> Unit,
    val onSelectPipeline: (PresetRef) -> Unit,
)
