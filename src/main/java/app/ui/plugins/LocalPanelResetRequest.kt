package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The panel reset request the panels below answer; a fresh one (nothing pending) by default. */
val LocalPanelResetRequest: ProvidableCompositionLocal<PanelResetRequest> = staticCompositionLocalOf { PanelResetRequest() }
