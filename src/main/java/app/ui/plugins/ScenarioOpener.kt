package app.ui.plugins

import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.storage.AppLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Opens a scenario through [ScenarioLoader] and, on success, watches for the switch to it.
 */
object ScenarioOpener {
    /** Loads [request] and returns the loader's result unchanged. */
    fun openScenario(viewModel: AppStore, projectName: String?, request: ScenarioRequest): Result<String> {
        val result = ScenarioLoader.load(viewModel, request)
        // The returned scenario id is needed for the inbox lookup, so a failed result is returned
        // without polling.
        if (result.isSuccess) {
            waitForScenarioSwitch(result.getOrThrow(), projectName)
        }
        return result
    }

    /**
     * Polls on the main dispatcher every 50 ms, up to 20 times. Stops early when the current
     * session no longer matches [projectName], the inbox has no "scenario:[scenarioId]" entry (a screen
     * that registered ran it) or the screen showing opens it: it knows the new scenario once it has
     * drawn again, and refuses it till then. Otherwise logs a warning after the last check.
     */
    private fun waitForScenarioSwitch(scenarioId: String, projectName: String?) {
        // Fire-and-forget: the caller gets the result at once, and the coroutine stops after at
        // most 20 checks, about 1 s.
        MainScope().launch(Dispatchers.Main) {
            val maxFrames = 20
            val route = "scenario:$scenarioId"
            var refusal: String? = null
            repeat(maxFrames) {
                val current = EffectBus.session()
                if (current?.currentProjectName() != projectName) return@launch
                val inbox = EffectBus.inbox()
                // A null inbox keeps polling. A missing entry, or the screen opening it, ends the wait early.
                if (inbox != null && inbox.lookup(route) == null) return@launch
                val screen = EffectBus.listener()
                refusal = screen?.execute(route)
                if (screen != null && refusal == null) {
                    inbox.take(route)
                    return@launch
                }
                delay(50)
            }
            // Reached only if the session still matched and the entry remained through every
            // check.
            AppLogger.w("PluginScenarioOpener", "Couldn't open the new scenario $scenarioId: ${refusal ?: "no screen showed"}")
        }
    }
}
