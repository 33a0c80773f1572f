package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import kotlin.concurrent.thread

/**
 * Calls [onChange] on a background thread whenever [file] is written, created or deleted by
 * anyone (the user's editor, git), until [stop].
 */
class ProfileFileWatcher(private val file: File, private val onChange: () -> Unit) {
    private val service = runCatching {
        // The settings folder is made in a project folder that is there, never a missing one.
        if (file.parentFile.parentFile?.isDirectory == true) file.parentFile.mkdirs()
        FileSystems.getDefault().newWatchService().also { service ->
            file.parentFile.toPath().register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE,
            )
        }
    }.onFailure { AppLogger.w("ProfileFileWatcher", "Can't watch ${file.name}", it) }.getOrNull()

    init {
        service?.let { watch ->
            thread(name = "watch-${file.name}", isDaemon = true) {
                try {
                    while (true) {
                        val key = watch.take()
                        val touched = key.pollEvents().any { (it.context() as? java.nio.file.Path)?.toString() == file.name }
                        key.reset()
                        if (touched) onChange()
                    }
                } catch (_: ClosedWatchServiceException) {
                } catch (_: InterruptedException) {
                }
            }
        }
    }

    fun stop() {
        runCatching { service?.close() }
    }
}
