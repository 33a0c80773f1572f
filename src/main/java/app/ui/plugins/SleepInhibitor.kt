/*
 * Chooses a helper command by OS name, launches it with its output thrown away, and keeps the
 * Process in runningProcess. stop() takes that Process out and ends it, and a shutdown hook calls
 * stop() when the JVM exits. Each helper watches this app's PID, so it also ends if the app dies
 * without running the hook.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the machine awake while the desktop app is running. Spawns a native
 * "stay awake" helper that is bound to this process and quietly exits on its
 * own if the app is killed.
 *
 * Linux uses `systemd-inhibit`; where it isn't found we log and carry on,
 * keeping the app usable.
 */
object SleepInhibitor {
    /**
     * Null means no helper is held. stop() swaps it to null, so only one caller ends a given
     * helper.
     */
    private val runningProcess = AtomicReference<Process?>(null)
    /**
     * Keeps the shutdown hook to one registration across repeated start/stop cycles.
     */
    private val hookInstalled = AtomicBoolean(false)

    fun start() {
        if (runningProcess.get() != null) return

        val os = System.getProperty("os.name", "").lowercase()
        val pid = ProcessHandle.current().pid()
        val cmd: List<String> = when {
            // This check must come before the "win" check, because "darwin" contains "win".
            os.contains("mac") || os.contains("darwin") ->
                // caffeinate ties itself to our PID, so it expires with us.
                listOf("caffeinate", "-i", "-d", "-w", pid.toString())
            // The shell loop checks this PID every 10 seconds, so the inhibit lock is released
            // within about 10 seconds of the app exiting.
            os.contains("nux") || os.contains("nix") -> {
                if (findExecutable("systemd-inhibit") == null) {
                    AppLogger.w("SleepInhibitor", "systemd-inhibit not found; sleep will not be blocked")
                    return
                }
                listOf(
                    "systemd-inhibit",
                    "--what=idle:sleep:handle-lid-switch",
                    "--who=Dev Scenario",
                    "--why=Desktop app is running",
                    "--mode=block",
                    "sh", "-c", "while kill -0 $pid 2>/dev/null; do sleep 10; done",
                )
            }
            // The loop repeats the call every 30 seconds for as long as Get-Process still finds
            // this PID.
            os.contains("win") ->
                listOf(
                    "powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                    "Add-Type -TypeDefinition 'using System;using System.Runtime.InteropServices;" +
                        "public static class P{[DllImport(\"kernel32.dll\")]public static extern uint " +
                        "SetThreadExecutionState(uint e);}';while(Get-Process -Id $pid -ErrorAction " +
                        "SilentlyContinue){[P]::SetThreadExecutionState(0x80000003) | Out-Null;Start-Sleep -Seconds 30}",
                )
            else -> { AppLogger.w("SleepInhibitor", "unsupported OS '$os'; sleep will not be blocked"); return }
        }

        try {
            // Discarding the output means the helper can never stall on a full pipe.
            val p = ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            runningProcess.set(p)
            if (hookInstalled.compareAndSet(false, true)) {
                Runtime.getRuntime().addShutdownHook(Thread { stop() })
            }
            AppLogger.i("SleepInhibitor", "started ${cmd.first()} (PID ${p.pid()})")
        } catch (t: Exception) {
            AppLogger.e("SleepInhibitor", "failed to start ${cmd.firstOrNull()}", t)
        }
    }

    fun stop() {
        val p = runningProcess.getAndSet(null) ?: return
        try {
            // The helper first gets a normal termination and 2 seconds to exit, and only then is
            // force-killed.
            if (p.isAlive) p.destroy()
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        } catch (e: InterruptedException) {
            p.destroyForcibly()
            // Restores the interrupt flag that waitFor cleared.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Checks each PATH entry in order and returns the first file that can be run. Returns null if
     * PATH is unset or nothing matches.
     */
    private fun findExecutable(name: String): File? {
        val path = System.getenv("PATH") ?: return null
        return path.split(File.pathSeparator).asSequence()
            .map { File(it, name) }
            .firstOrNull { it.canExecute() }
    }
}
