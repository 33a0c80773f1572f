package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The one route from the menu bar and the command palette to the open workspace, which collects
 * [actions] and carries each out with [dispatchAction]. With no workspace open the projects home
 * collects the few that need no project ([SettingsPanel]).
 */
object ActionDispatcher {
    private val mutableActions = MutableSharedFlow<ActionId>(extraBufferCapacity = 16)

    fun actions(): SharedFlow<ActionId> = mutableActions.asSharedFlow()

    /** Whether a workspace is open to carry actions out; the menus disable what needs one while not. */
    var workspaceOpen by mutableStateOf(false)

    fun dispatch(action: ActionId) {
        mutableActions.tryEmit(action)
    }
}
