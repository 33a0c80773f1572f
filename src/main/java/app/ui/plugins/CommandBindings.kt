package app.ui.plugins

/** Completes a [CommandSet] with the actions that need the store itself. */
object CommandBindings {
    /** [commands] with the watcher actions, version restore, retries, and strength check and history dialogs of [store]. */
    fun wrap(commands: CommandSet, store: AppStore): CommandSet =
        bindWatchers(commands, store).copy(
            restoreVersion = store.editor::restoreVersion,
            retryChain = store.session::retryChain,
            retryScenario = store.session::retryScenario,
            retryStep = store.session::retryStep,
            onUnit = { store.checks.starting = ScenarioEditor.Mode.UNIT to it },
            onScenario = { store.checks.starting = ScenarioEditor.Mode.SCENARIO to it },
            onChain = { store.checks.starting = ScenarioEditor.Mode.CHAIN to it },
            onHistory = { id, _ -> store.checks.historyOf = modeOf(store, id) to id },
        )

    /** Whether [id] names a scenario, a chain or else a unit. */
    private fun modeOf(store: AppStore, id: String): ScenarioEditor.Mode = when {
        store.scenarios.value.any { it.id == id } -> ScenarioEditor.Mode.SCENARIO
        store.chains.value.any { it.id == id } -> ScenarioEditor.Mode.CHAIN
        else -> ScenarioEditor.Mode.UNIT
    }
}
