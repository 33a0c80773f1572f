package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Application content that shows the scenario app for the given [ApplicationScope].
 */
object AppWindowContent {
    /**
     * Built once so getWindowContent returns the same lambda instance on every call.
     */
    private val windowContent: @Composable (ApplicationScope) -> Unit = @Composable { scope ->
        WindowContent(scope)
    }

    fun getWindowContent(): @Composable (ApplicationScope) -> Unit = windowContent

    @Composable
    private fun WindowContent(windowScope: ApplicationScope) {
        DevScenarioApp(windowScope)
    }
}
