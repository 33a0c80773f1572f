package app.ui.plugins

import java.io.File

/**
 * Opens a folder picked by the user, deciding how to open it from what it holds.
 *
 * - no project inside — open the enclosing project if there is one, else the folder itself,
 * - one project — open it,
 * - several projects — ambiguous, and worth asking about.
 *
 * Returning null means the project opened. Otherwise the pair is a title and a message to show.
 */
fun importProject(repo: ProjectRepository, file: File): Pair<String, String>? {
    val projects = ProjectFinder.findProjects(file)
    // With no project inside, the folder is opened only when there is no enclosing project. If the
    // enclosing project fails to open, that failure is reported instead. An exception without a
    // message shows the title.
    return when (projects.size) {
        // No project inside: try the enclosing project, else the folder itself.
        0 -> (ProjectFinder.projectRoot(file)
            ?.let(repo::openProject)
            ?: repo.openFolder(file)).exceptionOrNull()?.let { e ->
            "Import failed" to (e.message ?: "Import failed")
        }

        // Exactly one project: open it.
        1 -> repo.openProject(projects.single()).exceptionOrNull()?.let { e ->
            "Import failed" to (e.message ?: "Import failed")
        }

        // Several projects, so the user must name one.
        else -> "Choose one project" to (
            "This folder holds several projects: ${
                projects.joinToString { relativePath(file, it) }
            }"
        )
    }
}

/** Path of [file] relative to the picked folder [base]. */
private fun relativePath(base: File, file: File): String =
    file.relativeTo(base).path
