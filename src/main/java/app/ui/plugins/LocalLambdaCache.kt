package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The [TextAnnotator] text views style files with; null leaves text plain. */
object LocalLambdaCache {
    private val local: ProvidableCompositionLocal<TextAnnotator?> = staticCompositionLocalOf { null }

    fun local(): ProvidableCompositionLocal<TextAnnotator?> = local
}
