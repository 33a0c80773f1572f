package app.ui.plugins

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The one route from the menu bar and the command palette to the open workspace, which collects
 * [actions] and carries each out with [dispatchAction]. With no workspace open nothing collects,
 * and an action goes nowhere.
 */
object ActionDispatcher {
    private val mutableActions = MutableSharedFlow<ActionId>(extraBufferCapacity = 16)

    fun actions(): SharedFlow<ActionId> = mutableActions.asSharedFlow()

    fun dispatch(action: ActionId) {
        mutableActions.tryEmit(action)
    }
}
