package app.ui.plugins

/**
 * One flow's run record: in a scenario's step, a chain's slot, or a flow run on its own; the run
 * console's record of a scenario or chain run also carries when it started and ended.
 */
data class BindingItem(
    private val status: RunState,
    private val message: String = "",
    private val outputLines: List<String> = emptyList(),
    private val errorDetail: String? = null,
    private val startedAt: Long? = null,
    private val finishedAt: Long? = null,
) {
    fun status(): RunState = status

    fun message(): String = message

    fun outputLines(): List<String> = outputLines

    fun errorDetail(): String? = errorDetail

    fun startedAt(): Long? = startedAt

    fun finishedAt(): Long? = finishedAt
}
