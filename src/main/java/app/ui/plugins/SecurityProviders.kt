package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.security.Security
import javax.crypto.Cipher

/** The JCA setup the app relies on: unlimited key lengths, and AES-GCM for the secret store. */
object SecurityProviders {
    fun install() {
        Security.setProperty("crypto.policy", "unlimited")
        // The secret store encrypts with AES-GCM; a JRE without it can't keep secrets.
        runCatching { Cipher.getInstance("AES/GCM/NoPadding") }.onFailure {
            AppLogger.w("SecurityProviders", "AES-GCM is missing; secrets can't be stored", it)
        }
    }
}
