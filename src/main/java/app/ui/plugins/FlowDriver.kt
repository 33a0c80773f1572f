package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.delay

/**
 * STAND-IN for the device side of a run (the driver on the phone, emulator or simulator that
 * taps, types and reads the screen). It reads the flow's steps, one a line (blank lines and
 * `#` comments skipped), and reports each as done; the step `fail` (optionally `fail <why>`)
 * fails the flow there. The run bookkeeping around it (states, progress, failure cards, retry,
 * history) is the app's own, in [SessionController].
 */
object FlowDriver {
    /** How long the stand-in takes per step, so progress can be seen. */
    private const val STEP_MILLIS = 25L

    /** Runs [flow] on [device]: the flow's record with its output lines. */
    suspend fun run(flow: FileSnapshot, device: ConnectedDevice): BindingItem {
        val steps = runCatching { flow.file.readLines() }.getOrElse {
            return BindingItem(RunState.FAILED, "Couldn't read ${flow.displayName}.", errorDetail = it.message)
        }.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val lines = mutableListOf("${flow.name} on ${device.displayName}")
        for (step in steps) {
            delay(STEP_MILLIS)
            if (step == "fail" || step.startsWith("fail ")) {
                lines += "\u2717 $step"
                if (RunSettingsStore.uiState().value.printElementsOnFailure) {
                    lines += "Visible elements: none (the stand-in driver has no screen)"
                }
                val why = step.removePrefix("fail").trim().ifEmpty { "The step failed." }
                return BindingItem(RunState.FAILED, why, lines, "Step \"$step\" of ${flow.displayName}")
            }
            lines += "\u2713 $step"
        }
        return BindingItem(RunState.PASSED, outputLines = lines)
    }
}
