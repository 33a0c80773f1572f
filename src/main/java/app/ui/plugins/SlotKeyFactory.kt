package app.ui.plugins

/**
 * Keys of a run's per-position records: a chain's slot or a scenario's step is "<index>:<ref>",
 * so the same flow twice in one run keeps two records.
 */
object SlotKeyFactory {
    fun chainSlotKey(index: Int, ref: String): String = "$index:$ref"

    fun scenarioStepKey(index: Int, flowId: String): String = "$index:$flowId"
}
