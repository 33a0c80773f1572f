package app.ui.plugins

import java.io.File

/** What can be done with a flow [file]: reveal it, open its folder, show its local or git history. */
class FileActions(
    val file: File,
    val reveal: (File) -> Unit,
    val openFolder: (() -> Unit)?,
    val showLocalHistory: () -> Unit,
    val showGitHistory: (() -> Unit)?,
)
