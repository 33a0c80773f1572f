package app.ui.plugins

import java.io.File

/** Finds projects on disk: a project is a folder with the project file ([AppStore.PROJECT_FILE]) at its top. */
object ProjectFinder {
    /** How deep under a picked folder projects are looked for. */
    private const val MAX_DEPTH = 4

    fun isProject(dir: File): Boolean = File(dir, AppStore.PROJECT_FILE).isFile

    /** The projects in [folder] (itself included), not looking inside a project for more. */
    fun findProjects(folder: File): List<File> {
        val found = mutableListOf<File>()
        fun visit(dir: File, depth: Int) {
            if (isProject(dir)) {
                found += dir
                return
            }
            if (depth >= MAX_DEPTH) return
            dir.listFiles().orEmpty()
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .sortedBy { it.name }
                .forEach { visit(it, depth + 1) }
        }
        if (folder.isDirectory) visit(folder, 0)
        return found
    }

    /** The project [file] lies in: itself or the nearest folder above it that is a project. */
    fun projectRoot(file: File): File? =
        generateSequence(file.absoluteFile) { it.parentFile }.firstOrNull { it.isDirectory && isProject(it) }
}
