package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.SecretStore

/**
 * The cloud credentials (license key, tokens) live in the secret store; at start this checks that
 * the store still opens, and logs when they have to be entered again.
 */
object CloudCredentials {
    fun restore() {
        if (!SecretStore.canOpen()) {
            AppLogger.w("CloudCredentials", "The secret store can't be opened with its key; reset it under Settings › Storage")
        }
    }
}
