package app.ui.plugins

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The app's stream of [ProjectEvent]s; the latest one is kept for whoever starts listening late. */
object EventFlows {
    private val flow = MutableSharedFlow<ProjectEvent>(replay = 1, extraBufferCapacity = 16)

    fun events(): SharedFlow<ProjectEvent> = flow.asSharedFlow()

    fun emit(event: ProjectEvent) {
        flow.tryEmit(event)
    }
}
