package app.ui.plugins

import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Whether a project's [folder] is in a git repository, asked of the machine's own git once. */
class GitTracker private constructor(private val folder: File) {
    private val mutableState = MutableStateFlow<GitState>(GitState.Unknown)

    fun state(): StateFlow<GitState> = mutableState.asStateFlow()

    private fun check() {
        scope.launch {
            val inside = ProcessRunner.run(listOf("git", "-C", folder.absolutePath, "rev-parse", "--is-inside-work-tree"))
                .getOrNull()
                ?.let { it.exitCode == 0 && it.output.trim() == "true" } == true
            mutableState.value = if (inside) GitState.InRepository else GitState.NotInRepository
        }
    }

    companion object {
        private val scope = supervisedScope(Dispatchers.IO)
        private val trackers = ConcurrentHashMap<File, GitTracker>()

        /** The tracker of the project open now, or null when none is. */
        fun current(): GitTracker? {
            val folder = ProjectRepository.activeFolder() ?: return null
            return trackers.getOrPut(folder.absoluteFile) { GitTracker(folder).also { it.check() } }
        }
    }
}
