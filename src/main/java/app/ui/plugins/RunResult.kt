package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.model.ConnectedDevice

/**
 * A run made ready: what it takes in ([scenarios], kind to id), the device it goes to and the
 * devices it could go to ([target]); [load] puts a run preset on it.
 */
data class RunResult(
    val request: RunRequest,
    val runId: String?,
    val scenarios: List<Pair<String, String>>,
    val device: ConnectedDevice?,
    val target: RunTarget.Devices = RunTarget.Devices(listOfNotNull(device)),
) {
    /** The run preset loaded, or null. */
    var preset by mutableStateOf<PresetRecord?>(null)
        private set

    fun load(preset: PresetRecord) {
        this.preset = preset
    }

    companion object {
        /** A run of [scenarios] on [placeholderDevice], able to go to any online device (a run preset's). */
        fun create(request: RunRequest, runId: String?, scenarios: List<Pair<String, String>>, placeholderDevice: ConnectedDevice?): RunResult =
            RunResult(request, runId, scenarios, placeholderDevice, RunTarget.Devices(DeviceStore.devices.value.filter { it.isOnline }))

        /** A run of [scenarios] from the preset view [view], able to go to any of [devices]. */
        fun of(view: PresetState, devices: List<ConnectedDevice>, scenarios: List<Pair<String, String>>, device: ConnectedDevice?): RunResult =
            RunResult(RunRequest(null, null, view.selectedRefs.map { it.key }.toSet(), emptyList()), null, scenarios, device, RunTarget.Devices(devices))
    }
}
