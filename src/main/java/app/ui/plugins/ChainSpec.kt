package app.ui.plugins

/**
 * A chain's run: its slots (the chain's links, see [NameRules]) with each slot's state, log and
 * error keyed by [SlotKeyFactory.chainSlotKey], the slot it is at, and when it started and ended.
 */
data class ChainSpec(
    private val id: String,
    private val name: String,
    private val status: RunState,
    private val slots: List<String>,
    private val slotStates: Map<String, RunState> = emptyMap(),
    private val currentSlotIndex: Int = 0,
    private val slotLogs: Map<String, List<String>> = emptyMap(),
    private val slotErrors: Map<String, String> = emptyMap(),
    private val startedAt: Long? = null,
    private val finishedAt: Long? = null,
) {
    fun id(): String = id

    fun name(): String = name

    fun status(): RunState = status

    fun slots(): List<String> = slots

    fun slotStates(): Map<String, RunState> = slotStates

    fun currentSlotIndex(): Int = currentSlotIndex

    /** The link the run is at; null before the first or once past the last. */
    fun currentSlotRef(): String? = slots.getOrNull(currentSlotIndex)

    fun slotLogs(): Map<String, List<String>> = slotLogs

    fun slotErrors(): Map<String, String> = slotErrors

    fun startedAt(): Long? = startedAt

    fun finishedAt(): Long? = finishedAt

    /** Slots that never ran because an earlier one failed. */
    fun blockedCount(): Int = slotStates.values.count { it == RunState.BLOCKED }
}
