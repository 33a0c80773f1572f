package app.ui.plugins

/** A rename the editor reports back: the old id and the id it has now. */
sealed class SelectionEvent {
    data class ScenarioRenamed(val scenarioId: String, val renamedId: String) : SelectionEvent()
    data class ChainRenamed(val chainId: String, val renamedId: String) : SelectionEvent()
}
