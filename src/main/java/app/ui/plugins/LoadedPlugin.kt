package app.ui.plugins

import androidx.compose.runtime.Composable

/** A plugin the open project's session brought, with its tab's [body]; loaded once the body is there. */
class LoadedPlugin(val id: String, val body: (@Composable () -> Unit)?) {
    val isLoaded: Boolean get() = body != null
}
