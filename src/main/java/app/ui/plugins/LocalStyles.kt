package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The glossary's words and the dictionary panel's state, for the views below the dictionary screen. */
object LocalStyles {
    private val wordInfo: ProvidableCompositionLocal<WordInfo> = compositionLocalOf { WordInfo.empty() }
    private val panelState: ProvidableCompositionLocal<DictionaryPanelState?> = compositionLocalOf { null }

    fun wordInfoLocal(): ProvidableCompositionLocal<WordInfo> = wordInfo

    fun panelStateLocal(): ProvidableCompositionLocal<DictionaryPanelState?> = panelState
}
