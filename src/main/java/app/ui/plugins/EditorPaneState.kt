/*
 * Bundles an editor pane's model, back/forward navigation callbacks, compact layout flag and
 * profiles.
 */
package app.ui.plugins

import ge.devtool.app.model.AppProfile

class EditorPaneState(
    val model: DeviceState,
    val canGoBack: Boolean,
    val onBack: () -> Unit,
    val canGoForward: Boolean,
    val onForward: () -> Unit,
    val compact: Boolean,
    val profiles: List<AppProfile>
)
