/*
 * Builds a Compose desktop WindowState that starts either from the geometry saved in
 * AppearanceStore or from a centered floating default size, then follows the maximized flag. When
 * the flag flips, an effect applies the saved or the default geometry, and while maximized a
 * second effect writes the user's changes back to the store once they settle.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

@Composable
fun rememberWindowState(
    maximized: Boolean,
    restore: Boolean,
): WindowState {
    val defaultSize = WindowSizes.defaultWindowSize()

    val initialPlacement = if (restore) {
        WindowSizes.placementFor(AppearanceStore.state().value.windowState)
    } else
        WindowPlacement.Floating

    val initialSize = if (restore) {
        WindowSizes.windowSizeFor(AppearanceStore.state().value.windowState)
    } else
        defaultSize

    val state = rememberWindowState(
        placement = initialPlacement,
        isMinimized = false,
        position = WindowPosition(Alignment.Center),
        size = initialSize,
    )
    // Records the mode last applied, seeded with restore, so the effect below does nothing when
    // the window already starts in the requested mode.
    val maximizedState = remember { mutableStateOf(restore) }

    LaunchedEffect(maximized) {
        if (maximized == maximizedState.isMaximized) return@LaunchedEffect
        if (maximized) {
            val windowState = AppearanceStore.state().value.windowState
            state.size = WindowSizes.windowSizeFor(windowState)
            state.placement = WindowSizes.placementFor(windowState)
        } else {
            state.placement = WindowPlacement.Floating
            state.size = defaultSize
        }
        maximizedState.isMaximized = maximized
    }

    // Called on every recomposition, but its effect restarts only when maximized changes.
    persistWindowState(state, maximized)

    return state
}

/** writes placement+size to AppearanceStore while maximized, debounced. */
@Composable
private fun persistWindowState(
    state: WindowState,
    maximized: Boolean,
) {
    // Restarting on maximized cancels the collector when leaving that mode, so the default
    // floating geometry set above is not written back to the store.
    LaunchedEffect(maximized) {
        if (!maximized) return@LaunchedEffect
        // drop(1): don't persist the initial snapshot.
        // debounce: only persist the settled value.
        snapshotFlow { state.placement to state.size }
            .drop(1)
            .debounce(500)
            .collect { (placement, size) ->
                AppearanceStore.setWindowState(
                    WindowSizes.stateFromPlacement(
                        placement,
                        size,
                        AppearanceStore.state().value.windowState,
                    ),
                )
            }
    }
}

/**
 * Names the Boolean state's value so the comparison above reads as a mode check.
 */
private var MutableState<Boolean>.isMaximized: Boolean
    get() = value
    set(value) {
        this.value = value
    }
