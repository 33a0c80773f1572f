package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.util.ProcessRunner
import java.awt.Desktop
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The Local History panel's content builders: the cached flow-version view
 * ([buildLocalHistoryView]) and the per-file action set with reveal/open-folder/history
 * actions ([buildFileActions]).
 */
internal fun buildFileActions(
    index: FlowFileIndex,
    host: FlowContext,
    buildHistoryView: (FlowFileIndex) -> HistoryPanel,
    showHistory: (HistoryPanel) -> Unit,
): FileActions {
    val file = index.file
    val reveal: (File) -> Unit = { target -> host.scope.launch { revealInFinder(target) } }
    // Only offered when the host can open folders.
    val openFolder: (() -> Unit)? = host.folderOpener?.let { opener ->
        { opener.open(index.file.parentFile) }
    }
    // Each time the action is invoked it builds a new panel, with an empty id map.
    val showLocalHistory: () -> Unit = { showHistory(buildHistoryView(index)) }
    // Only offered when the host has a git session.
    val showGitHistory: (() -> Unit)? = host.gitSession?.let { session ->
        {
            // The prefix is joined to the relative path as is, with no separator added.
            showHistory(
                buildGitHistoryView(session, host.gitPathPrefix + index.unitName, index.file.name)
            )
        }
    }
    return FileActions(file, reveal, openFolder, showLocalHistory, showGitHistory)
}

internal fun buildLocalHistoryView(
    store: LocalHistoryStore,
    index: FlowFileIndex,
    scope: CoroutineScope,
    getRunContext: () -> DeviceState,
): HistoryPanel {
    val flowId = index.id
    val byItemId = HashMap<String, LocalVersion>()
    // A single formatter serves the whole panel. SimpleDateFormat is not thread-safe, so it must
    // not be shared with other panels.
    val dateFmt      = SimpleDateFormat("MMM d, HH:mm:ss")
    val fileLabel    = index.file.name
    return HistoryPanel(
        title      = "Local History · $fileLabel",
        unitName   = fileLabel,
        oldLabel   = "This version",
        newLabel   = "Current",
        emptyMsg   = "No versions yet. Edits made here are kept for 30 days.",
        load = {
            val versions = withContext(Dispatchers.IO) { store.versionsOf(flowId) }
            versions.map { record: LocalVersion ->
                val itemId = record.file.name
                // Each row's id is the version file's name. loadDiff and onRevert find the record
                // through this map, so they only work for rows that the latest load produced.
                byItemId[itemId] = record
                HistoryListItem(

                        id       = itemId,
                        time     = dateFmt.format(Date(record.timestamp)),
                        label    = formatRelativeTime(record.timestamp),
                    )
            }
        },
        loadDiff = { item ->
            val oldContent: String? = withContext(Dispatchers.IO) {
                byItemId[item.id]?.let { store.readContent(it) }
            }
            val newContent = getRunContext().openFlow(flowId)?.content
            Pair(oldContent, newContent)
        },
        onRevert = { item ->
            scope.launch {
                // The version is read again at revert time, not taken from the diff, so nothing
                // depends on the diff having been opened.
                val content = withContext(Dispatchers.IO) {
                    byItemId[item.id]?.let { store.readContent(it) }
                }
                // Content is null when the row is no longer in the map or the store can't read the
                // version. Either way the user gets a notification and the editor is left
                // untouched.
                if (content != null) getRunContext().commands.restoreVersion(flowId, content)
                else AppNotifications.error("Couldn't revert ${index.file.name}", "That version can no longer be read.")
            }
        },
    )
}

/**
 * Git's history of a file, in the same [HistoryPanel] dialog, fed by `log`/`show`.
 */
private fun buildGitHistoryView(
    session: ChainLinkSession,
    unit: String,
    file: String,
): HistoryPanel = HistoryPanel(
    title      = "Git History \u00b7 $file",
    unitName   = file,
    oldLabel   = "Before",
    newLabel   = "After",
    emptyMsg   = "No commits touch this file yet.",
    load = {
        session.log(unit, limit = 200).getOrElse { emptyList() }.map { entry ->
            HistoryListItem(
                id    = entry.hash,
                time  = entry.date,
                label = "${entry.hash} \u00b7 ${entry.author} \u00b7 ${entry.subject}",
            )
        }
    },
    loadDiff = { item ->
        val before = session.show("${item.id}^", unit)
        val after  = session.show(item.id, unit)
        before to after
    },
)

/**
 * A short, human "how long ago" for the local-history timeline ("just now", "4 min ago",
 * "3 h ago", "2 d ago").
 */
private fun formatRelativeTime(time: Long): String {
    // Whole minutes, rounded down. For example, 90 min gives "1 h ago" and 3000 min gives "2 d
    // ago". A timestamp in the future gives a negative count, which reads "just now".
    val minutes = (System.currentTimeMillis() - time) / 60_000
    return when {
        minutes < 1    -> "just now"
        minutes < 60   -> "$minutes min ago"
        minutes < 1440 -> "${minutes / 60} h ago"
        else           -> "${minutes / 1440} d ago"
    }
}

/** Shared [Json] that skips keys it doesn't know. */
val lenientJson = Json { ignoreUnknownKeys = true }

/**
 * When the property is missing, the name is empty and revealInFinder falls back to opening the
 * folder.
 */
private val osName = (System.getProperty("os.name") ?: "").lowercase()

/** Runs [command]; true when it exits with code 0. */
private suspend fun runCommand(command: List<String>): Boolean =
    ProcessRunner.run(command).getOrNull()?.exitCode == 0

/**
 * Reveals [file] in the OS file manager (Finder or Explorer), selecting it; on other systems
 * opens the folder itself or the file's parent folder instead.
 */
suspend fun revealInFinder(file: File) {
    val macOs = osName.startsWith("mac")
    val command = when {
        macOs                      -> listOf("open", "-R", file.absolutePath)
        // Explorer expects "/select," and the path together as a single argument.
        osName.startsWith("windows") -> listOf("explorer", "/select,${file.absolutePath}")
        else                       -> null // other systems open the folder instead
    }
    if (command == null) openFileInDesktop(if (file.isDirectory) file else file.parentFile)
    else {
        // False covers both a process that fails to start and a non-zero exit code.
        val started = runCommand(command)
        // Only a failed Finder reveal is reported.
        if (!started && macOs) {
            AppNotifications.error("Couldn't show ${file.name} in Finder")
        }
    }
}

private suspend fun openFileInDesktop(file: File): Unit = withContext(Dispatchers.IO) {
    // Failures from Desktop, such as an unsupported action or no associated app, are logged and
    // shown to the user, not thrown.
    runCatching { Desktop.getDesktop().open(file) }.onFailure {
        AppLogger.w("FlowFileActions", "Couldn't open ${file.name}: ${it.message}")
        AppNotifications.error("Couldn't open ${file.name}", it.message ?: "No app is set to open this file.")
    }
}
