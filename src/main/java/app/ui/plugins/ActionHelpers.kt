package app.ui.plugins

/** Builds the [ActionResult] of a failure card. */
object ActionHelpers {
    /** The scenario run shown for scenario [id], or null when the current run is another one. */
    fun scenarioFor(deviceState: DeviceState, id: String): FlowDetail? =
        deviceState.currentFlow?.takeIf { it.scenarioId() == id }

    /** A step retry only for a failed scenario run that nothing is running over. */
    fun resultFor(deviceState: DeviceState, flow: FlowDetail? = null, retryStep: (() -> Unit)? = null): ActionResult =
        ActionResult(retryStep?.takeIf { flow?.status() == RunState.FAILED && !isRunInProgress(deviceState, null) })
}
