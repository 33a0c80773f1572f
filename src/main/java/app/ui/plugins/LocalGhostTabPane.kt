package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The tab drag handlers of the pane the reader sits in; null outside a split. */
val LocalGhostTabPane: ProvidableCompositionLocal<GestureHandlers?> = compositionLocalOf { null }
