package app.ui.plugins

/** Where a run stands; a [RunStep] is a run at a step of flow [RunStep.flowId]. */
sealed class RunInfo {
    data class RunStep(val flowId: String) : RunInfo()
}
