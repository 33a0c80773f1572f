package app.ui.plugins

import ge.devtool.app.model.AppProfile

/**
 * Read-only holder; changing any flag needs a new instance.
 */
class EditorPaneState(
    val model: DeviceState,
    val isPinned: Boolean,
    val onDismiss: () -> Unit,
    val isDetached: Boolean,
    val onConfirm: () -> Unit,
    val isBusy: Boolean,
    val profiles: List<AppProfile>
)
