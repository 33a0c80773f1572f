/*
 * Checks TrialClock with an injected clock, a file in the data dir and a fresh preferences node.
 * Days left never grow: not when the clock is set back, and not when the file is deleted, because
 * the start survives in the preferences. A start later than now counts as an ended trial. It then
 * starts a local server that refuses keys and checks the activation message and that projectEvents
 * stays false.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.prefs.Preferences
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test

class LicenseTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun theTrialRunsOutAndTheRefusingLicenseServerKeepsItLocked() {
        val start = 1_800_000_000_000L
        var now = start
        // A node unique to this run, so no earlier start is read.
        val prefs = Preferences.userRoot().node("ge/devtool/test/trial-${System.nanoTime()}")
        val file = File(AppPaths.dataDir, "trial-test.json").apply { delete() }
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LocalServer.java", "0")
            .redirectErrorStream(true).start()
        try {
            val trial = TrialClock(file, prefs) { now }
            assertEquals(14, trial.daysLeft())
            // 13 days and 1 ms in, less than a day remains and daysLeft reports 1, so part days
            // count as whole.
            now += 13 * day + 1
            assertEquals(1, trial.daysLeft())
            // A clock set back gives no days back, nor does a cleared data folder.
            now -= 5 * day
            assertEquals(1, trial.daysLeft())
            file.delete()
            now = start + 14 * day
            // With the file deleted, 14 days after the start still counts as ended.
            assertEquals(0, trial.daysLeft())
            now = start
            // Going back to the start still gives 0, so the ended state holds.
            assertEquals(0, trial.daysLeft())
            // A start recorded later than now is an ended trial, and stays one once now passes it.
            file.delete()
            prefs.clear()
            prefs.putLong("trialStart", now + 2 * day)
            assertEquals(0, trial.daysLeft())
            now += 3 * day
            assertEquals(0, trial.daysLeft())

            // The server prints "listening on" with its port; activation reads that port from
            // devtool.serverPort.
            val port = server.inputStream.bufferedReader().lineSequence().first { it.startsWith("listening on ") }.removePrefix("listening on ")
            System.setProperty("devtool.serverPort", port)
            assertEquals(
                "The license server refused this key for machine ${ConsoleIdProvider.currentId()}.",
                runBlocking { DialogHost.activate("ABCD-1234-EFGH") },
            )
            // After the refusal, the first value from projectEvents is false.
            assertFalse(runBlocking { DialogHost.projectEvents().first() })
        } finally {
            server.destroyForcibly()
            System.clearProperty("devtool.serverPort")
            prefs.removeNode()
            file.delete()
        }
    }
}
