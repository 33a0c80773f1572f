package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The handler that turns a word of a flow's text into its file's actions, null when it names no flow file. */
object LocalHandlers {
    private val local: ProvidableCompositionLocal<(Any?) -> FileActions?> = compositionLocalOf { { _: Any? -> null } }

    fun local(): ProvidableCompositionLocal<(Any?) -> FileActions?> = local
}
