package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Writes the open project's files off the UI thread: [write] queues a file's new text (the
 * latest text per file wins) and a background thread writes it shortly after. [run] writes
 * whatever is queued on the caller's thread, before anything reads those files; [flush] does
 * the same at quit.
 */
object FlowRunner {
    private const val DELAY_MS = 200L
    private val pending = LinkedHashMap<File, String>()
    private val mutableSaving = MutableStateFlow(false)

    /** True while written text waits to reach the disk. */
    val saving: StateFlow<Boolean> = mutableSaving.asStateFlow()
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "project-writes").apply { isDaemon = true }
    }

    fun write(file: File, text: String) {
        synchronized(pending) { pending[file] = text }
        mutableSaving.value = true
        executor.schedule(::run, DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** Writes every queued file now; returns once a write already going has ended too. */
    @Synchronized
    fun run() {
        val batch = synchronized(pending) { pending.toMap().also { pending.clear() } }
        batch.forEach { (file, text) ->
            runCatching {
                file.parentFile?.mkdirs()
                val temp = File(file.parentFile, file.name + ".tmp")
                temp.writeText(text)
                java.nio.file.Files.move(
                    temp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure { AppLogger.e("FlowRunner", "Couldn't write ${file.name}", it) }
        }
        synchronized(pending) { mutableSaving.value = pending.isNotEmpty() }
    }

    /** Writes every queued file before the app quits. */
    fun flush() = run()
}
