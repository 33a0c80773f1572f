package app.ui.plugins

import kotlinx.serialization.Serializable

/** A finished run as the History tab shows it. */
object RunHistory {
    /** Run [runId] (a [RunReport]'s id) and what it went through. */
    data class Run(val runId: String, val report: Report)

    data class Report(val events: List<Event>)

    /** One step or slot of the run: how it ended, its output [lines], and the item it ran ([link], "flow:<id>" and the like). */
    @Serializable
    data class Event(val id: String, val title: String, val state: RunState, val lines: List<String> = emptyList(), val link: String? = null)
}
