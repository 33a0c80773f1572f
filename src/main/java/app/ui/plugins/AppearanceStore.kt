package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** Theme, text scale, navigation, keep-awake and window placement, kept in [SettingsStore]. */
object AppearanceStore {
    private const val KEY = "appearance"
    private val state = MutableStateFlow(SettingsStore.get(KEY, KeepAwakeState.serializer()) ?: KeepAwakeState())

    fun state(): StateFlow<KeepAwakeState> = state.asStateFlow()

    fun setTheme(mode: AppearanceMode) = update { it.copy(appearance = mode) }

    fun setTextScale(scale: Float) = update { it.copy(options = scale) }

    fun setKeepAwake(enabled: Boolean) = update { it.copy(enabled = enabled) }

    fun setNavigation(layout: DeviceEvent) = update { it.copy(layout = layout) }

    fun setWindowState(windowState: WindowState) = update { it.copy(windowState = windowState) }

    /** Moves the navigation to the other side (View > Switch Navigation Side). */
    fun reset() = update {
        it.copy(layout = if (it.layout == DeviceEvent.TOP) DeviceEvent.SIDE else DeviceEvent.TOP)
    }

    /** Theme, navigation and text scale back to their defaults; keep-awake and the window stay. */
    fun resetToDefaults() = update { KeepAwakeState(enabled = it.enabled, windowState = it.windowState) }

    private fun update(change: (KeepAwakeState) -> KeepAwakeState) {
        val next = state.updateAndGet(change)
        SettingsStore.set(KEY, KeepAwakeState.serializer(), next)
    }
}
