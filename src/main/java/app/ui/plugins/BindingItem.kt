package app.ui.plugins

/** One flow's run record: in a scenario's step, a chain's slot, or a flow run on its own. */
data class BindingItem(
    private val status: RunState,
    private val message: String = "",
    private val outputLines: List<String> = emptyList(),
    private val errorDetail: String? = null,
) {
    fun status(): RunState = status

    fun message(): String = message

    fun outputLines(): List<String> = outputLines

    fun errorDetail(): String? = errorDetail
}
