package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Makes sure only one copy of the installed app runs at a time, and — when you
 * launch a second copy — asks the copy that's already running to come to the
 * front.
 *
 * How it works:
 * - the first copy to start opens a random local port and records
 *   `<pid> <port> <secret>` in a small file in the app's data folder;
 * - a later copy reads the file, connects to that port, and sends a greeting
 *   that has to match the secret — anything else is dropped;
 * - on a match, the running copy emits on [focusEvents] and answers `ok`.
 */
class SingleInstance(private val dataFile: File) {

    // Hand-off signals; the extra buffer slot lets tryEmit succeed without suspending.
    private val handOffEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val focusEvents: SharedFlow<Unit> = handOffEvents.asSharedFlow()

    /**
     * If another copy of the app is running, asks it to come to the front and
     * returns true (the caller should then quit). Returns false if there's no other
     * copy, or it can't be reached.
     */
    fun tryFocusRunning(timeoutMs: Int = 1500): Boolean {
        // A missing or unreadable file means no copy has recorded itself, so this launch continues
        // as the only one.
        val parts = runCatching { dataFile.readText().trim().split(' ') }.getOrNull()
            ?: return false
        // The file must hold exactly `<pid> <port> <secret>`, as written by startListener;
        // anything else is ignored.
        if (parts.size != 3) return false
        val otherPid = parts[0].toLongOrNull() ?: return false
        val port = parts[1].toIntOrNull() ?: return false
        // It's just us — nothing else to hand off to.
        if (otherPid == ProcessHandle.current().pid()) return false
        // Only contact a process that is still alive.
        val alive = ProcessHandle.of(otherPid).map { it.isAlive() }.orElse(false)
        // An unknown PID gives an empty handle, so a stale file from a dead run ends here.
        if (!alive) return false
        return try {
            Socket().use { s ->
                // Keep the connect attempt bounded so a wedged peer can't hang us.
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeoutMs)
                s.soTimeout = timeoutMs
                // Must match the listener's check of "focus $secret" exactly, including the
                // newline that ends readLine.
                s.getOutputStream().write("focus ${parts[2]}\n".toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
                // If the peer closes without replying, readLine returns null and this is false.
                BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine() == "ok"
            }
        } catch (t: Throwable) {
            // Any connect, timeout or read failure counts as "no one to hand off to", so the
            // caller keeps launching.
            AppLogger.w("SingleInstance", "Running instance (PID $otherPid) didn't answer: ${t.message}")
            false
        }
    }

    /**
     * Opens the port and writes down where this copy is listening, then starts
     * a background thread that answers hand-off greetings from later copies.
     */
    fun startListener() {
        // 16 random bytes give 32 lowercase hex chars; "%02x" always yields two chars per byte,
        // e.g. -1 gives "ff".
        val secret = run {
            val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            bytes.joinToString("") { "%02x".format(it) }
        }
        // Port 0 lets the OS pick a free port, which is then read back from localPort.
        val server = try {
            // Loopback-bound + a hard-to-guess secret in the data file keeps another
            // local process from forging a hand-off.
            ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        } catch (t: Throwable) {
            AppLogger.w("SingleInstance", "Couldn't listen for hand-offs: ${t.message}")
            // Nothing is recorded and no thread starts, so later launches can't hand off to this
            // copy.
            return
        }
        try {
            dataFile.parentFile?.mkdirs()
            // Written only after the port is bound, so the recorded port is already accepting.
            dataFile.writeText("${ProcessHandle.current().pid()} ${server.localPort} $secret")
            // POSIX: keep the secret owner-only. Best-effort.
            runCatching {
                Files.setPosixFilePermissions(
                    dataFile.toPath(),
                    PosixFilePermissions.fromString("rw-------"),
                )
            }
        } catch (t: Throwable) {
            AppLogger.w("SingleInstance", "Couldn't write ${dataFile.path}: ${t.message}")
        }
        Thread({
            while (!server.isClosed) {
                runCatching {
                    server.accept().use { s ->
                        s.soTimeout = 2000
                        val greeting =
                            BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                        // On a mismatch or null greeting the socket closes with no reply, which
                        // the sender reads as failure.
                        if (greeting == "focus $secret") {
                            // Emitted before replying, so the sender only quits once the signal is
                            // queued.
                            handOffEvents.tryEmit(Unit)
                            s.getOutputStream().write("ok\n".toByteArray(Charsets.UTF_8))
                        }
                    }
                }
                // Anything else on the port is ignored; don't die on a bad connection.
            }
        }, "single-instance").apply {
            // As a daemon, this thread doesn't keep the JVM alive at shutdown.
            isDaemon = true
            start()
        }
    }

}
