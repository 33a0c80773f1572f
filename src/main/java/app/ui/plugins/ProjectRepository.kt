package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The projects the user has listed and which one is open, kept in the data folder
 * (projects.json). A project is a folder on disk (see [ProjectFinder]); the list keeps its name
 * and where it is. [track] reports what happened to the analytics.
 */
class ProjectRepository(private val track: (String, Map<String, Any?>) -> Unit) {
    private val mutableState = MutableStateFlow(read().toState())

    val state: StateFlow<ProjectListState> = mutableState.asStateFlow()

    private val requested = MutableStateFlow<String?>(null)

    /** The listed project a request asked to show, until [open] takes the request; null with none. */
    fun requestedKey(): StateFlow<String?> = requested.asStateFlow()

    /** Opens the listed project [name] and ends the request for it. */
    fun open(name: String) {
        requested.value = null
        selectProject(name)
    }

    /** A project name is 1 to 64 characters, starts with no dot and holds no character a file name can't. */
    fun isValidProjectName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotEmpty() && trimmed.length <= MAX_NAME && !trimmed.startsWith(".") &&
            trimmed.none { it in FORBIDDEN || it.isISOControl() }
    }

    /** Makes the folder [name] in [directory] a new project, lists it and opens it; throws what went wrong. */
    fun createProject(name: String, directory: File) {
        val trimmed = name.trim()
        require(isValidProjectName(trimmed)) { "“$trimmed” can't be a project name." }
        require(state.value.projects.none { it.id.equals(trimmed, ignoreCase = true) }) {
            "There is already a project named $trimmed."
        }
        val folder = File(directory, trimmed)
        require(!folder.exists() || folder.list().isNullOrEmpty()) { "${folder.path} already exists and isn't empty." }
        check(folder.mkdirs() || folder.isDirectory) { "Couldn't make the folder ${folder.path}." }
        File(folder, AppStore.PROJECT_FILE).writeText("{}")
        add(trimmed, folder)
        track("project_created", emptyMap())
    }

    /** Lists and opens the project in [directory]; fails when the folder is not a project. */
    fun openProject(directory: File): Result<Unit> = runCatching {
        require(ProjectFinder.isProject(directory)) { "${directory.path} is not a project: it has no ${AppStore.PROJECT_FILE}." }
        val listed = state.value.projects.firstOrNull { it.path == directory.absolutePath }
        if (listed != null) selectProject(listed.id) else add(freeName(directory.name), directory)
        track("project_opened", emptyMap())
    }

    /** Makes [directory] a project (it gets a project file) and opens it. */
    fun openFolder(directory: File): Result<Unit> = runCatching {
        require(directory.isDirectory) { "${directory.path} is not a folder." }
        val projectFile = File(directory, AppStore.PROJECT_FILE)
        if (!projectFile.exists()) projectFile.writeText("{}")
    }.mapCatching { openProject(directory).getOrThrow() }

    /**
     * Imports a project archive (.zip): it is unpacked into a new folder beside it, named after
     * it, and that project is opened.
     */
    fun importFile(file: File): Result<Unit> = runCatching {
        require(file.isFile && file.extension.equals("zip", ignoreCase = true)) { "${file.name} is not a project archive (.zip)." }
        val target = File(file.absoluteFile.parentFile, file.nameWithoutExtension)
        require(!target.exists()) { "${target.path} already exists." }
        ZipInputStream(file.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val out = File(target, entry.name).canonicalFile
                require(out.toPath().startsWith(target.canonicalFile.toPath())) { "${file.name} holds a path outside its folder." }
                if (entry.isDirectory) out.mkdirs() else out.apply { parentFile.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
        val project = ProjectFinder.findProjects(target).singleOrNull()
            ?: run {
                target.deleteRecursively()
                error("${file.name} holds no project, or more than one.")
            }
        openProject(project).getOrThrow()
        track("project_imported", emptyMap())
    }

    /** Takes [name] off the list (its folder stays); closes it when it is open. */
    fun removeProject(name: String) {
        val current = read()
        write(current.copy(projects = current.projects.filterNot { it.name == name }, active = current.active.takeIf { it != name }))
        track("project_removed", emptyMap())
    }

    /** Opens the listed project [name]. */
    fun selectProject(name: String) {
        val current = read()
        if (current.projects.none { it.name == name }) return
        write(current.copy(active = name))
    }

    /** Goes back to the projects home. */
    fun closeProject() {
        write(read().copy(active = null))
    }

    /** Renames the listed project [name] to [newName]; fails when the name is not valid or taken. */
    fun rename(name: String, newName: String): Result<Unit> = runCatching {
        val trimmed = newName.trim()
        require(isValidProjectName(trimmed)) { "“$trimmed” can't be a project name." }
        val current = read()
        require(current.projects.none { it.name != name && it.name.equals(trimmed, ignoreCase = true) }) {
            "There is already a project named $trimmed."
        }
        // The project's data in the data folder (flow index, view, runs) and its tabs go with it to the new name.
        if (!name.equals(trimmed, ignoreCase = true)) AppPaths.projectDataDir(trimmed).deleteRecursively()
        AppPaths.projectDataDir(name).renameTo(AppPaths.projectDataDir(trimmed))
        ToolTabsStore.state().value.map[name]?.let { tabs -> ToolTabsStore.update(trimmed) { tabs } }
        write(
            current.copy(
                projects = current.projects.map { if (it.name == name) it.copy(name = trimmed) else it },
                active = if (current.active == name) trimmed else current.active,
            ),
        )
    }

    private fun add(name: String, folder: File) {
        val current = read()
        write(current.copy(projects = current.projects + Listed(name, folder.absolutePath), active = name))
    }

    private fun freeName(base: String): String {
        val taken = read().projects.map { it.name.lowercase() }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base ($it)" }.first { it.lowercase() !in taken }
    }

    private fun write(saved: Saved) {
        val target = file()
        target.parentFile.mkdirs()
        target.writeText(PrettyJson.encodeToString(Saved.serializer(), saved))
        mutableState.value = saved.toState()
    }

    private fun Saved.toState() = ProjectListState(projects.map { DeviceEntry(it.name, it.name, it.path) }, active)

    @Serializable
    private data class Listed(val name: String, val path: String)

    @Serializable
    private data class Saved(val projects: List<Listed> = emptyList(), val active: String? = null)

    companion object {
        private const val MAX_NAME = 64
        private const val FORBIDDEN = "/\\:*?\"<>|"

        private fun file(): File = File(AppPaths.dataDir, "projects.json")

        private fun read(): Saved {
            val source = file()
            if (!source.isFile) return Saved()
            return runCatching { PrettyJson.decodeFromString(Saved.serializer(), source.readText()) }
                .onFailure { AppLogger.w("ProjectRepository", "Couldn't read the projects list", it) }
                .getOrDefault(Saved())
        }

        /** The folder of the listed project [name], or null when none has that name. */
        fun folderOf(name: String): File? = read().projects.firstOrNull { it.name == name }?.let { File(it.path) }

        /** The folder of the project open now, or null when none is. */
        fun activeFolder(): File? = read().active?.let(::folderOf)
    }
}
