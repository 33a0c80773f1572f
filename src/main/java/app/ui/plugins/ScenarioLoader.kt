package app.ui.plugins

import ge.devtool.app.plugin.api.ScenarioRequest

/** Makes the scenario a plugin asks for in the open project and queues it for a screen to open. */
object ScenarioLoader {
    /** The new scenario's id, or why it couldn't be made (no name, a taken name, a flow the project lacks). */
    fun load(store: AppStore, request: ScenarioRequest): Result<String> = runCatching {
        val known = store.units.value.map { it.id }.toSet()
        request.flows.firstOrNull { it !in known }?.let { error("This project has no flow $it.") }
        val scenario = store.addScenario(request.name, request.flows)
        EffectBus.inbox().post("scenario:${scenario.id}")
        scenario.id
    }
}
