package app.ui.plugins

/** Tab ids of a pane with their click and close handlers. */
data class PaneTabs(
    val ids: List<String>,
    val onClick: (String) -> Unit,
    val onClose: (String) -> Unit,
)
