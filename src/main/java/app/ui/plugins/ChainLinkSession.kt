package app.ui.plugins

import ge.devtool.app.util.ProcessRunner
import java.io.File

/** The git repository a project lies in, read with the machine's own git; [prefix] is the path from its top to the project ("" or ending in "/"). */
class ChainLinkSession(private val root: File, val prefix: String = "") {
    /** One commit touching a file. */
    data class Commit(val hash: String, val date: String, val author: String, val subject: String)

    /** The latest [limit] commits that touch [path] (relative to the repository), newest first. */
    suspend fun log(path: String, limit: Int): Result<List<Commit>> =
        git("log", "-n", limit.toString(), "--date=short", "--format=%h%x1f%ad%x1f%an%x1f%s", "--", path)
            .map { out ->
                out.lines().filter { it.isNotBlank() }.map { line ->
                    val (hash, date, author, subject) = line.split('\u001f', limit = 4)
                    Commit(hash, date, author, subject)
                }
            }

    /** [path]'s content at [revision], or null when it did not exist there. */
    suspend fun show(revision: String, path: String): String? = git("show", "$revision:$path").getOrNull()

    /** The project's changed files, one `status --porcelain` line each (paths from the repository's top). */
    suspend fun status(): Result<List<String>> =
        git("status", "--porcelain", "--", prefix.ifEmpty { "." }).map { out -> out.lines().filter { it.isNotBlank() } }

    private suspend fun git(vararg args: String): Result<String> =
        ProcessRunner.run(listOf("git", "-C", root.absolutePath) + args).mapCatching { out ->
            check(out.exitCode == 0) { out.output.trim() }
            out.output
        }
}
