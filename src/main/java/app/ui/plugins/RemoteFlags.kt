package app.ui.plugins

import java.util.concurrent.ConcurrentHashMap

/**
 * The managed overrides for the privacy switches, read once from the environment (no network)
 * and kept until [shutdown].
 */
object RemoteFlags {
    private val cache = ConcurrentHashMap<String, RemoteConfig>()

    /** [variable] set to 1/true/on forces the switch on, 0/false/off forces it off. */
    fun configFor(variable: String): RemoteConfig = cache.getOrPut(variable) {
        when (System.getenv(variable)?.trim()?.lowercase()) {
            "1", "true", "on", "yes" -> RemoteConfig.FORCED_ON
            "0", "false", "off", "no" -> RemoteConfig.FORCED_OFF
            else -> RemoteConfig.USER
        }
    }

    fun shutdown() {
        cache.clear()
    }
}
