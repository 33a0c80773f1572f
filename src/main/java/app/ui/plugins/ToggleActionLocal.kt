/*
 * Provides a toggle action down the tree, defaulting to disabled with a no-op click.
 */
package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

internal val LocalToggleAction: ProvidableCompositionLocal<ToggleAction> = compositionLocalOf { ToggleAction(false) {} }
