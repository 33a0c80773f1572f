package app.ui.plugins

/** Finds a listed project's [ProjectStorage]. */
object ProjectStorages {
    /** The storage of the listed project [projectName]; fails without a name or when none has it. */
    fun forProject(projectName: String?): ProjectStorage {
        val name = requireNotNull(projectName) { "No project to open" }
        return ProjectStorage(ProjectLocation.of(name).file, name)
    }
}
