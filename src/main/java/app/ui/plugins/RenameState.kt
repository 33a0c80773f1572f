package app.ui.plugins

/**
 * A project entry's actions: [rename] (returns what went wrong, or null), [reveal] when the
 * project has a folder, and its workspace as exported text ([exportJson]).
 */
class RenameState(
    val projectId: String,
    val title: String,
    val rename: (String) -> String?,
    val reveal: (() -> Unit)?,
    val exportJson: () -> String,
)
