/*
 * Checks single-instance behaviour across real processes. A child JVM listens for focus hand-offs
 * while this process asks the running copy to come forward. A second check shows that a pid file
 * kills the listed process only when both its pid and its recorded start time match that process.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class InstanceLockTest {
    @Test
    fun aSecondLaunchBringsTheRunningCopyToTheFront() {
        AppPaths.initialize()
        // The child JVM gets this test's classpath and data dir, so both processes use the same
        // app data.
        val child = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            "-Ddevtool.dataDir=${AppPaths.dataDir.path}",
            FocusListenerMain::class.java.name,
        ).start()
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread moves the child's output lines into a queue, so each poll can time out
        // instead of blocking.
        thread(isDaemon = true) { child.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        try {
            assertEquals("listening", lines.poll(30, TimeUnit.SECONDS))
            assertTrue(singleInstance.tryFocusRunning(timeoutMs = 10_000))
            assertEquals("focused", lines.poll(10, TimeUnit.SECONDS))
        } finally {
            child.destroyForcibly()
        }
    }

    @Test
    fun aPreviousCopyIsKilledOnlyWhenItsPidAndStartInstantMatch() {
        AppPaths.initialize()
        val child = ProcessBuilder("sleep", "60").start()
        try {
            val started = child.toHandle().info().startInstant().get().toEpochMilli()
            val pidFile = File(AppPaths.dataDir, "app.pid")
            // The recorded start is 60 000 ms earlier than the real one, so there is no match and
            // the child must still be running after 1 s.
            pidFile.writeText("${child.pid()}\n${started - 60_000}")
            enforceSingle()
            assertFalse(child.waitFor(1, TimeUnit.SECONDS))
            pidFile.writeText("${child.pid()}\n$started")
            enforceSingle()
            // With pid and start instant both matching, the child is killed and waitFor returns
            // true within 5 s.
            assertTrue(child.waitFor(5, TimeUnit.SECONDS))
        } finally {
            child.destroyForcibly()
        }
    }
}
