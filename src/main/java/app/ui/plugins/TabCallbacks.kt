package app.ui.plugins

/**
 * What an editor pane can do with its flow. Only [onFocus] and [onClose] are always there; the
 * rest are null while the pane has no flow.
 */
class TabCallbacks(
    val onFocus: () -> Unit,
    val onClose: () -> Unit,
    val onSave: (() -> Unit)? = null,
    val onDuplicate: (() -> Unit)? = null,
    val onDelete: (() -> Unit)? = null,
    val settings: Map<String, String> = emptyMap(),
    val onNewFlow: (() -> Unit)? = null,
    val onOpenFlow: (() -> Unit)? = null,
    val onExport: (() -> Unit)? = null,
    val onReveal: (() -> Unit)? = null,
    val options: List<String>? = null,
    val onRename: ((String, String) -> Unit)? = null,
    val onOptionsChange: ((List<String>) -> Unit)? = null,
)
