package app.ui.plugins

import java.io.File

/** Where a listed project's folder is. */
data class ProjectLocation(val file: File) {
    companion object {
        /** The folder of the listed project [name]; fails when no project has that name. */
        fun of(name: String): ProjectLocation =
            ProjectLocation(checkNotNull(ProjectRepository.folderOf(name)) { "No project named $name" })
    }
}
