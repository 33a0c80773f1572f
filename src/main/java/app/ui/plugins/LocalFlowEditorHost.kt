package app.ui.plugins

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Who hosts the flow editor below; the app itself by default. */
val LocalFlowEditorHost: ProvidableCompositionLocal<FlowEditorHost> = staticCompositionLocalOf { FlowEditorHost(false) }
