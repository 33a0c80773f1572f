/*
 * Returns a flag that becomes true only after enabled has stayed true for delayMs; the
 * LaunchedEffect restarts the wait whenever either argument changes.
 */
@file:JvmName("TimedFlagKt")

package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun rememberTimedFlag(enabled: Boolean, delayMs: Long = 3000L): Boolean {
    var timedOut by remember { mutableStateOf(false) }
    LaunchedEffect(enabled, delayMs) {
        DelayedCallback.awaitThenNotify(enabled, delayMs) { timedOut = it }
    }
    // Hides a stale true during the frame after enabled drops, before the effect sets timedOut
    // back to false.
    return timedOut && enabled
}
