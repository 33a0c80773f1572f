package app.ui.plugins

/** Dictionary rows and value routing for the scenarios and chains of [source]; values go through [DeviceState.commands]. */
internal class PaneGraph(private val source: DeviceState) {
    /** Lists the slots of all scenarios first, then the slots of all chains. */
    fun listItems(): List<ListItem> {
        val scenarios = source.scenarios.flatMap { preset ->
            preset.slots.map { (key, slot) ->
                ListItem("scenario::${preset.id}/$key", "${preset.displayName} › ${slot.label}", slot.description, false)
            }
        }
        val chains = source.chains.flatMap { group ->
            group.slots.map { (key, slot) ->
                ListItem("chain::${group.id}/$key", "${group.name} › ${slot.label}", slot.description, false)
            }
        }
        // Order matters to callers: every scenario slot comes before any chain slot.
        return scenarios + chains
    }

    /** Hands a scenario or chain slot's new value to its callback; false if [id] is neither. */
    fun writeValue(id: String, value: String): Boolean {
        // Ids are "scenario::<group>/<key>" or "chain::<group>/<key>". The split is at the last
        // '/', so "chain::a/b/c" gives group "a/b" and key "c". Keys must not contain '/'.
        val body = id.substringAfter("::")
        val groupId = body.substringBeforeLast('/')
        val slotKey = body.substringAfterLast('/')
        return when {
            id.startsWith("scenario::") -> {
                val slot = source.scenarios.find { it.id == groupId }?.slots?.get(slotKey)
                if (slot != null) source.commands.onScenarioDrop(groupId, slotKey, slot.label, value)
                // A recognized prefix counts as handled and returns true, even when the group or
                // slot no longer exists and no callback runs.
                true
            }
            id.startsWith("chain::") -> {
                val slot = source.chains.find { it.id == groupId }?.slots?.get(slotKey)
                if (slot != null) source.commands.onChainDrop(groupId, slotKey, slot.label, value)
                true
            }
            else -> false
        }
    }
}
