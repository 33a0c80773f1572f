package app.ui.plugins

/** The run dialog: getting the run ready, ready ([Running]), or not possible ([Failed]). */
sealed class RunUiState {
    data object Idle : RunUiState()

    data class Failed(val error: String) : RunUiState()

    data class Running(val controller: RunController) : RunUiState()

    companion object {
        /** Gets the run ready with [prepare]; it needs a device ([deviceIds]) and something to run. */
        fun start(deviceIds: List<String>, history: UndoStack<*>, prepare: () -> RunResult): RunUiState {
            if (deviceIds.isEmpty()) return Failed("Pick a device to run on first.")
            val result = runCatching(prepare).getOrElse { return Failed(it.message ?: "The run couldn't be prepared.") }
            if (result.scenarios.isEmpty()) return Failed("There is nothing to run.")
            return Running(RunController(result))
        }
    }
}
