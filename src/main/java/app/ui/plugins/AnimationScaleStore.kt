package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** The drivers page's settings and the disable-animations switch, kept in [SettingsStore]. */
object AnimationScaleStore {
    private const val KEY = "drivers"
    private val state = MutableStateFlow(SettingsStore.get(KEY, AnimationsState.serializer()) ?: AnimationsState())

    val animationsState: StateFlow<AnimationsState> = state.asStateFlow()

    fun setDisabled(disabled: Boolean) = update { it.copy(disabled = disabled) }

    fun setPlatform(kind: AutomationKind) = update { it.copy(platform = kind) }

    fun setAutoFallback(on: Boolean) = update { it.copy(autoFallback = on) }

    fun setDriverKind(kind: IosRunnerKind) = update { it.copy(driverKind = kind) }

    fun setIosAutoFallback(on: Boolean) = update { it.copy(iosAutoFallback = on) }

    fun setKeepRunnerAlive(on: Boolean) = update { it.copy(keepRunnerAlive = on) }

    fun setSplitGroupedCells(on: Boolean) = update { it.copy(splitGroupedCells = on) }

    private fun update(change: (AnimationsState) -> AnimationsState) {
        val next = state.updateAndGet(change)
        SettingsStore.set(KEY, AnimationsState.serializer(), next)
    }
}
