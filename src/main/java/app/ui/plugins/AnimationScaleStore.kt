/*
 * Holds the driver and animation settings in a StateFlow. It is loaded from SettingsStore under
 * "drivers", with defaults when nothing is stored, and each setter copies the state and writes it
 * back at once. whileOff wraps a run on a device: on Android, with the switch on, it saves the
 * three global animation scales through adb, sets them to 0, runs the block, and then puts the
 * saved values back.
 */
package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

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

    /**
     * Runs [block] on [device]; with animations disabled, an Android device's animation scales are
     * 0 meanwhile and put back after.
     */
    suspend fun <T> whileOff(device: ConnectedDevice, block: suspend () -> T): T {
        // The switch is read once at call time, so turning it on or off mid-run neither zeroes nor
        // restores anything.
        if (!state.value.disabled || device.platform != DevicePlatform.ANDROID) return block()
        val adb = arrayOf("adb", "-s", device.serial, "shell", "settings")
        // A read that fails or returns the text "null" is saved as "1", so that scale is set to 1
        // after the run.
        val old = SCALES.associateWith { DeviceTools.run(*adb, "get", "global", it).getOrNull()?.trim()?.takeUnless { v -> v == "null" } ?: "1" }
        SCALES.forEach { DeviceTools.run(*adb, "put", "global", it, "0") }
        try {
            return block()
        } finally {
            // NonCancellable lets the restoring commands still run when the run's coroutine was
            // cancelled or the block threw.
            withContext(NonCancellable) { old.forEach { (key, value) -> DeviceTools.run(*adb, "put", "global", key, value) } }
        }
    }

    private val SCALES = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")

    private fun update(change: (AnimationsState) -> AnimationsState) {
        // updateAndGet applies change to the current value and returns the result, which is what
        // gets saved.
        val next = state.updateAndGet(change)
        SettingsStore.set(KEY, AnimationsState.serializer(), next)
    }
}
