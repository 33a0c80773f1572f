package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the plugins run under the trial rather than a license. */
object PluginState {
    private val trial = MutableStateFlow(false)

    val onTrial: StateFlow<Boolean> = trial.asStateFlow()

    fun setOnTrial(on: Boolean) {
        trial.value = on
    }
}
