package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.SecretStore

/**
 * The cloud credentials (license key, tokens) live in the secret store; at start this checks that
 * the store still opens, and tells the user when they have to enter them again.
 */
object CloudCredentials {
    fun restore() {
        if (SecretStore.canOpen()) return
        AppLogger.w("CloudCredentials", "The secret store can't be opened with its key")
        AppNotifications.warn(
            "Stored secrets can't be read",
            "Reset them under Settings › Storage, then enter your keys and tokens again.",
        )
    }
}
