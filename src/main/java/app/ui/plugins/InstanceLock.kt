package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.system.exitProcess

/** Lazily created single-instance helper backed by `app.instance` in the data folder. */
val singleInstance: SingleInstance by lazy { createInstance() }

/**
 * 1. Initializes [AppPaths].
 * 2. If launched from an install (jpackage sets `jpackage.app-path`) and a
 *    copy is already running, asks that copy to pop to the front via
 *    [SingleInstance] and exits this second launch.
 * 3. Otherwise kills only a previous instance that is positively identified
 *    by its recorded start instant (see [isSameStart] / [killPrevious] — on any
 *    identity mismatch it leaves the old process alone), then writes
 *    `"<pid>\n<startInstant>"` to `app.pid` so the next launch can verify
 *    identity. Guarded by an advisory `FileLock` on `app.lock`; the lock is
 *    best-effort.
 */
fun enforceSingle() {
    AppPaths.initialize()

    // Only installed launches try the hand-off; runs without jpackage.app-path skip straight to
    // the pid-file path.
    if (System.getProperty("jpackage.app-path") != null && singleInstance.tryFocusRunning()) {
        AppLogger.i("SingleInstance", "Another instance is running; asked it to come to the front")
        exitProcess(0)
    }

    val dataDir = AppPaths.dataDir
    val pidFile = File(dataDir, "app.pid")
    val lockFile = File(dataDir, "app.lock")

    // Best-effort advisory lock. Any I/O error just means we skip the lock and
    // proceed.
    var lock: FileLock? = null
    var raf: RandomAccessFile? = null
    try {
        raf = RandomAccessFile(lockFile, "rw")
        // tryLock returns null when another process holds the lock; the code proceeds either way.
        lock = raf.channel.tryLock()
        // killPrevious verifies PID + start instant before it kills anything.
        killPrevious(pidFile)
        // Written after killPrevious has read the old content.
        pidFile.writeText(buildPidContent())
    } catch (_: Exception) {
        // I/O / lock failure: still try to write our pid so the next launch
        // can recognize us.
        try {
            pidFile.writeText(buildPidContent())
        } catch (_: Exception) {
            // give up quietly
        }
    } finally {
        try {
            // The lock covers only the kill-and-write step, not the rest of the run.
            lock?.release()
        } catch (_: Exception) {
        }
        runCatching { raf?.close() }
    }
}

private fun buildPidContent(): String {
    val handle = ProcessHandle.current()
    // An unknown start instant is written as an empty second line, which killPrevious parses as
    // null and so never kills.
    val startInstant = handle.info().startInstant().map { it.formatEpochMillis() }.orElse("")
    return "${handle.pid()}\n$startInstant"
}

/**
 * True iff [previousRecorded] (read from an old `app.pid`, may be null) and
 * [previous] (live [java.lang.ProcessHandle] info) plausibly describe the
 * same process — i.e. same start instant within one second.
 *
 * SAFETY INVARIANT: if either side is null, the identity is NOT verified and
 * this returns false. [killPrevious] treats false as "don't kill".
 */
fun isSameStart(previousRecorded: Long?, previous: Instant?): Boolean {
    if (previousRecorded == null || previous == null) return false
    // One-second tolerance, e.g. recorded 10_000 ms vs live 10_900 ms matches; 11_001 ms does not.
    return abs(previous.toEpochMilli() - previousRecorded) <= 1_000L
}

/**
 * Best-effort kill of the previous instance recorded in [pidFile].
 *
 * SAFETY INVARIANT: this kills a process ONLY IF its PID exists AND its start
 * instant matches the start instant recorded in [pidFile] by [isSameStart].
 * If any check fails (missing/corrupt file, no recorded start instant, no such
 * process, start instant mismatch), the other process keeps running.
 */
private fun killPrevious(pidFile: File) {
    if (!pidFile.exists()) return
    val lines = pidFile.readText().lines()
    val pid = lines.firstOrNull()?.trim()?.toLongOrNull() ?: return
    // A missing or empty second line gives null, which blocks the kill below.
    val recordedStart = lines.getOrNull(1)?.trim()?.toLongOrNull()
    try {
        // No live process with this PID means there is nothing to stop.
        val handle = ProcessHandle.of(pid).orElse(null) ?: return
        val liveStart = handle.info().startInstant().orElse(null)
        if (recordedStart == null || liveStart == null) {
            AppLogger.w("SingleInstance", "couldn't verify that PID $pid is the previous instance; leaving it running")
            return
        }
        if (!isSameStart(recordedStart, liveStart)) {
            AppLogger.i("SingleInstance", "PID $pid is not the previous instance; leaving it running")
            return
        }
        AppLogger.i("SingleInstance", "killing previous instance (PID $pid)")
        handle.destroyForcibly()
        // Bounded wait for the old process to exit; a stuck process must not
        // hang the new launch.
        runCatching {
            // Waits at most 2 seconds; a timeout is swallowed so the new launch continues.
            handle.onExit().get(2, TimeUnit.SECONDS)
        }
    } catch (_: Exception) {
        // already dead, permission denied, etc. — nothing to do
    }
}

/**
 * `app.instance` is kept separate from `app.pid`, which holds the start instant instead.
 */
private fun createInstance() = SingleInstance(File(AppPaths.dataDir, "app.instance"))

private fun Instant.formatEpochMillis(): String =
    toEpochMilli().toString()
