package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Whatever the host registers for the dictionary panel; null when it registers nothing. */
object LocalRegistry {
    private val local: ProvidableCompositionLocal<Any?> = compositionLocalOf { null }

    fun local(): ProvidableCompositionLocal<Any?> = local
}
