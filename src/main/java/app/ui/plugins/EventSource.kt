package app.ui.plugins

import kotlinx.coroutines.flow.SharedFlow

/** Something that tells what happens to the open project. */
interface EventSource {
    val events: SharedFlow<ProjectEvent>
}
