package ge.devtool.app.storage

/**
 * Which build this is. `-Ddevtool.flavor=dev` (or DEVTOOL_FLAVOR=dev) marks a dev build; the local
 * server's port comes from `-Ddevtool.serverPort` (or DEVTOOL_SERVER_PORT).
 */
object AppFlavor {
    private const val DEFAULT_SERVER_PORT = 8765

    private fun setting(name: String, env: String): String? =
        System.getProperty(name) ?: System.getenv(env)

    fun isDev(): Boolean = setting("devtool.flavor", "DEVTOOL_FLAVOR").equals("dev", ignoreCase = true)

    fun appName(): String = if (isDev()) "Dev Scenario Dev" else "Dev Scenario"

    fun windowTitle(): String = appName()

    fun serverPort(): Int =
        setting("devtool.serverPort", "DEVTOOL_SERVER_PORT")?.toIntOrNull() ?: DEFAULT_SERVER_PORT
}
