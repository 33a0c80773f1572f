package app.ui.plugins

/**
 * Pins the TLS versions the app's HTTPS clients may use to 1.3 and 1.2, unless the JVM was
 * started with its own choice.
 */
object SyncTlsPinning {
    private const val PROTOCOLS = "TLSv1.3,TLSv1.2"

    fun install() {
        for (key in listOf("jdk.tls.client.protocols", "https.protocols")) {
            if (System.getProperty(key) == null) System.setProperty(key, PROTOCOLS)
        }
    }
}
