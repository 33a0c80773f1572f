package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Logs the scenarios and chains the user picks: the recent list (newest first, each once) and a
 * usage event that names only the kind, never the item or the screen's entry.
 */
object AnalyticsLogger {
    private val recent = MutableStateFlow<List<FlowInfo>>(emptyList())

    fun events(): StateFlow<List<FlowInfo>> = recent.asStateFlow()

    fun log(screen: String, kind: EntryKind, itemId: String) {
        val entry = FlowInfo(kind, itemId)
        recent.update { listOf(entry) + (it - entry) }
        Analytics.track("item_logged", mapOf("kind" to kind.name.lowercase()))
    }
}
