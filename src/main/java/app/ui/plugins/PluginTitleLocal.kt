package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Gives the workspace's current title (folder, name) for a workspace state, as [TabsState.resolveTitle] does; none outside a workspace. */
val PluginTitleLocal: ProvidableCompositionLocal<(DeviceState) -> Pair<String?, String?>> = compositionLocalOf { { null to null } }
