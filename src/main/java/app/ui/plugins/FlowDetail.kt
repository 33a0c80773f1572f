package app.ui.plugins

/**
 * A scenario's run: its steps (the scenario's flows) keyed by [SlotKeyFactory.scenarioStepKey],
 * the step it is at, and when it started and ended.
 */
data class FlowDetail(
    private val scenarioId: String,
    private val status: RunState,
    private val stepStates: Map<String, BindingItem> = emptyMap(),
    private val currentStep: Int = -1,
    private val startedAt: Long? = null,
    private val finishedAt: Long? = null,
    private val message: String = "",
) {
    fun scenarioId(): String = scenarioId

    fun status(): RunState = status

    fun stepStates(): Map<String, BindingItem> = stepStates

    fun currentStep(): Int = currentStep

    fun startedAt(): Long? = startedAt

    fun finishedAt(): Long? = finishedAt

    fun message(): String = message
}
