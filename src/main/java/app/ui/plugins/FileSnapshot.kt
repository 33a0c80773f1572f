package app.ui.plugins

import java.io.File

/**
 * One flow file (`.ds`) of the open project as the tree shows it: [parentPath] is the id of the
 * folder it sits in (null at the project's top), [group] the module it belongs to (empty
 * while the project has none), [file] where it lives.
 */
data class FileSnapshot(
    val id: String,
    val name: String,
    val parentPath: String?,
    val group: String,
    val duration: String? = null,
    val file: File,
) {
    val label: String get() = name
    val displayName: String get() = "$name.ds"
}
