package app.ui.plugins

/** The run preset form's model: being loaded, not loadable ([Failed]), or [Ready]. */
sealed class PresetLoadResult {
    data object Loading : PresetLoadResult()

    data class Failed(val message: String) : PresetLoadResult()

    data class Ready(val model: RunResult) : PresetLoadResult()

    companion object {
        /** Loads the model with [load] for the devices [deviceIds]. */
        fun loadTyped(deviceIds: List<String>, history: UndoStack<List<SuiteFile>>, load: () -> RunResult): PresetLoadResult =
            runCatching { Ready(load()) }.getOrElse { Failed(it.message ?: "The preset couldn't be loaded.") }
    }
}
