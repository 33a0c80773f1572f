package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * STAND-IN for the device side of a run (the driver on the phone, emulator or simulator that
 * taps, types and reads the screen), kept in stubs/ with the other stand-ins. It reads the flow's
 * steps, one a line (blank lines and `#` comments skipped), and reports each as done on the
 * device it was given, through the driver the settings pick; the step `fail` (optionally
 * `fail <why>`) fails the flow there, and a step that takes longer than the wait timeout fails
 * it as timed out. Before each step it calls the app's hook, where a step-by-step run waits. The
 * run bookkeeping around it (states, progress, failure cards, retry, history) is the app's own,
 * in [SessionController].
 */
object FlowDriver {
    /** How long the stand-in takes per step, so progress can be seen. */
    private const val STEP_MILLIS = 25L

    /** Runs [flow] on [device] with the [driver] settings, each step waiting up to [waitTimeoutMs] after [beforeStep]: the flow's record with its output lines. */
    suspend fun run(flow: FileSnapshot, device: ConnectedDevice, driver: AnimationsState, waitTimeoutMs: Long, beforeStep: suspend (String) -> Unit = {}): BindingItem {
        val steps = runCatching { flow.file.readLines() }.getOrElse {
            return BindingItem(RunState.FAILED, "Couldn't read ${flow.displayName}.", errorDetail = it.message)
        }.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val driverName = if (device.platform == DevicePlatform.ANDROID) driver.platform.name else driver.driverKind.name
        val lines = mutableListOf("${flow.name} on ${device.displayName}", "${device.serial} \u00b7 driver $driverName \u00b7 waits up to ${waitTimeoutMs}ms")
        for (step in steps) {
            beforeStep(step)
            withTimeoutOrNull(waitTimeoutMs) { delay(STEP_MILLIS) }
                ?: return BindingItem(RunState.FAILED, "Timed out after ${waitTimeoutMs}ms.", lines + "\u2717 $step", "Step \"$step\" of ${flow.displayName}")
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
