package app.ui.plugins

import kotlinx.coroutines.delay

object DelayedCallback {
    // Reports false at once when disabled, otherwise reports true after the delay.
    suspend fun awaitThenNotify(enabled: Boolean, delayMs: Long, callback: (Boolean) -> Unit) {
        if (!enabled) {
            callback(false)
            return
        }
        // delay is cancellable, so cancelling during the wait skips the true callback.
        delay(delayMs)
        callback(true)
    }
}
