package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlinx.coroutines.launch

/**
 * What the open project's file actions and top bar run with: the screen's scope, a folder opener
 * (the file manager) and, when the project's folder lies in a git repository, that repository's
 * session with the path from its top to the project.
 */
@Composable
fun rememberCaseLinkState(entry: DeviceEntry?, params: CaseLinkParams): FlowContext {
    val scope = rememberCoroutineScope()
    val opener = remember(scope) { ChromeSettings { folder -> scope.launch { revealInFinder(folder) } } }
    val folder = entry?.path
    // Without git, or until it has answered, the project has no git session.
    val git = produceState<Pair<ChainLinkSession, String>?>(null, folder) {
        value = folder?.let { path ->
            ProcessRunner.run(listOf("git", "-C", path, "rev-parse", "--show-toplevel")).getOrNull()
                ?.takeIf { it.exitCode == 0 }
                ?.let { out ->
                    val top = File(out.output.trim())
                    val prefix = File(path).canonicalFile.relativeTo(top.canonicalFile).invariantSeparatorsPath
                    (if (prefix.isEmpty()) "" else "$prefix/").let { ChainLinkSession(top, it) to it }
                }
        }
    }.value
    return remember(scope, git) { FlowContext(scope, opener, git?.first, git?.second.orEmpty()) }
}
