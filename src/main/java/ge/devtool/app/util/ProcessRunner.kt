package ge.devtool.app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Finds and runs the command-line tools the app drives (adb, xcrun, git and the like). */
object ProcessRunner {
    /** A finished process: its exit code and what it printed, both streams together. */
    data class Output(val exitCode: Int, val output: String)

    private val resolved = ConcurrentHashMap<String, String>()

    /** The absolute path of [name] found on PATH, cached; the bare name when it isn't found. */
    fun resolveCommand(name: String): String = resolved.getOrPut(name) {
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .filter { it.isNotEmpty() }
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath ?: name
    }

    /** Forgets the cached lookups, so the next [resolveCommand] searches PATH again. */
    fun clearCache() = resolved.clear()

    /** Runs [command] (its first word resolved on PATH) to the end; fails when it can't start. */
    suspend fun run(command: List<String>): Result<Output> = withContext(Dispatchers.IO) {
        runCatching {
            val process = ProcessBuilder(listOf(resolveCommand(command.first())) + command.drop(1))
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            Output(process.waitFor(), output)
        }
    }
}
