package app.ui.plugins

/** What a run from the run dialog takes in: one scenario, or all of them. */
object ScenarioFilter {
    fun forScenario(scenario: ScenarioPreset, state: PresetState): List<FilterOption> =
        all(state).filter { it.value == scenario.id }.ifEmpty { listOf(FilterOption("scenario", scenario.id)) }

    /** Every scenario of the project, in the project's order. */
    fun all(state: PresetState): List<FilterOption> = state.configPresets.map { FilterOption("scenario", it.id) }
}
