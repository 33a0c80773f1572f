package app.ui.plugins

import kotlinx.coroutines.flow.Flow

/**
 * Applies each change of the license to the open project: it waits for the project, flushes its
 * pending writes (so nothing is lost when features lock), then hands the license on.
 */
class ProjectFlowHandler(
    private val onAwaitingProject: suspend () -> Unit,
    private val onFlushWrites: suspend () -> Unit,
    private val setLicense: (Boolean) -> Unit,
) {
    /** Runs until [licensed] completes. */
    suspend fun handle(licensed: Flow<Boolean>) {
        licensed.collect { valid ->
            onAwaitingProject()
            onFlushWrites()
            setLicense(valid)
        }
    }
}
