package app.ui.plugins

/** Other-pane tabs plus callbacks to focus a pane and to move or reorder tabs between panes. */
data class EditorSplit(
    val flowId: String?,
    val tabs: PaneTabs,
    val focusedRight: Boolean,
    val onFocusPane: (Boolean) -> Unit,
    val onMoveTab: (id: String, toRight: Boolean) -> Unit,
    val onReorderTab: (id: String, toIndex: Int, onRight: Boolean) -> Unit = { _, _, _ -> }
)
