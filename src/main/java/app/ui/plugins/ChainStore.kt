package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Follows which project is open, from the app's project events: [ready] once one is,
 * [detail] its name.
 */
class ChainStore(private val projectEvents: EventSource) {
    private val mutableDetail = MutableStateFlow<String?>(null)
    private val mutableReady = MutableStateFlow(false)

    /** The open project's name. */
    val detail: StateFlow<String?> = mutableDetail.asStateFlow()
    val ready: StateFlow<Boolean> = mutableReady.asStateFlow()

    /** Returns once a project is open. */
    suspend fun awaitProject() {
        val opened = projectEvents.events.first { it is ProjectEvent.Opened } as ProjectEvent.Opened
        mutableDetail.value = opened.name
        mutableReady.value = true
    }

    /** Writes the project's pending changes to disk. */
    fun flushWrites() {
        FlowRunner.flush()
    }

    /** Stops following the project. */
    fun stopServer() {
        mutableReady.value = false
        mutableDetail.value = null
    }
}
