package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The slot contents the workspace's plugin gives, as [PluginPanel2.pluginSummary] finds them; none outside a workspace. */
val PluginSummaryLocal: ProvidableCompositionLocal<PluginSummary> = compositionLocalOf { PluginSummary.empty }
