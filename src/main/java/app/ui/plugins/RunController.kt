package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The run dialog's prepared run: what it runs and on which device, and the preset applied to it. */
class RunController(val result: RunResult) {
    /** The preset applied last, or null. */
    var preset by mutableStateOf<PresetRecord?>(null)
        private set

    fun applyPreset(preset: PresetRecord) {
        this.preset = preset
    }

    /** The applied preset's name: the label, and the preset applied, when the dialog opens next time. */
    fun describe(): String? = preset?.name

    /** The queued run: the prepared scenarios on the applied preset's device, else the picked one, as the preset says; null without one. */
    fun report(): PendingReport? {
        val device = result.target.devices.firstOrNull { it.serial == preset?.device } ?: result.device ?: return null
        return PendingReport(result.scenarios, listOf(device), stopOnFailure = preset?.stopOnFailure == true, timeoutSeconds = preset?.timeoutSeconds)
    }
}
