package app.ui.plugins

/**
 * A project entry's actions: [rename] (returns what went wrong, or null), [delete] when the
 * project has a folder, and its workspace as exported text ([device]).
 */
class RenameState(
    val sessionId: String,
    val title: String,
    val rename: (String) -> String?,
    val delete: (() -> Unit)?,
    val device: () -> String,
)
