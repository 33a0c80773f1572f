package ge.devtool.app.plugin.api

import androidx.compose.runtime.Composable

/**
 * A plugin's code: the class its plugin.json names as `main`, in a JAR of its package. The host
 * starts it with the open project's [PluginContext] and closes it when the project closes or the
 * plugin goes off.
 */
interface Plugin : AutoCloseable {
    fun start(context: PluginContext)

    /** The plugin's own tab body; null leaves its tab to the package's page. */
    val body: (@Composable () -> Unit)? get() = null

    override fun close() {}
}
