/*
 * Holds the run settings in a flow that is seeded once from the "runs" key of SettingsStore, or
 * from defaults when nothing is stored, and exposes the flow read-only. Every setter goes through
 * update.
 */
package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** The Runs settings page's values, kept in [SettingsStore]. */
object RunSettingsStore {
    private const val KEY = "runs"
    private val state = MutableStateFlow(SettingsStore.get(KEY, RunSettingsState.serializer()) ?: RunSettingsState())

    fun uiState(): StateFlow<RunSettingsState> = state.asStateFlow()

    /** [ms] null goes back to the default. */
    fun setWaitTimeout(ms: Long?) = update { it.copy(waitTimeoutMs = ms) }

    fun setPrintElementsOnFailure(enabled: Boolean) = update { it.copy(printElementsOnFailure = enabled) }

    private fun update(change: (RunSettingsState) -> RunSettingsState) {
        // The state that updateAndGet returns is the one persisted, so the stored value matches
        // the value shown.
        val next = state.updateAndGet(change)
        SettingsStore.set(KEY, RunSettingsState.serializer(), next)
    }
}
