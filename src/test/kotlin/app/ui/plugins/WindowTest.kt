/*
 * Checks the quit entry from rememberQuitState. It must take down the plugins, then the pending
 * project writes, then the server chain, exit the application only once, and still exit while a
 * step hangs. The test opens a project on the ChainStore through EventFlows and loads one plugin.
 * It then holds FlowRunner's monitor on a daemon thread so that a project write cannot finish
 * until the test releases it.
 */
package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.window.ApplicationScope
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test

class WindowTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun quitTearsDownInOrderOnceAndExitsEvenWhileAStepHangs() {
        val chain = ChainStore(object : EventSource {
            override val events: SharedFlow<ProjectEvent> = EventFlows.events()
        })
        EventFlows.emit(ProjectEvent.Opened("demo"))
        // Waiting for the project means the chain's server step has something to stop later.
        runBlocking { chain.awaitProject() }
        PluginRegistry.setPlugins(listOf(LoadedPlugin("notes", null)))
        val exits = AtomicInteger()
        val exited = CountDownLatch(1)
        val app = object : ApplicationScope {
            override fun exitApplication() {
                exits.incrementAndGet()
                exited.countDown()
            }
        }
        lateinit var quit: MenuEntry
        rule.setContent { quit = rememberQuitState(app, chain) }

        // A write that never ends holds the project-writes step.
        val holding = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The daemon thread takes FlowRunner's lock and keeps it until release counts down.
        // holding.await makes sure the lock is taken before the write starts.
        thread(isDaemon = true) { synchronized(FlowRunner) { holding.countDown(); release.await() } }
        holding.await()
        // Deleting the file first means text left from an earlier run cannot satisfy the final
        // readText check.
        val file = File(AppPaths.dataDir, "window-test/flow.ds").apply { delete() }
        FlowRunner.write(file, "tap Start")

        // The second click, made while the entry is still enabled, must not start a second
        // teardown, and exits stays at 1.
        rule.runOnIdle { quit.onClick() }
        rule.runOnIdle {
            assertTrue(quit.isEnabled)
            quit.onClick()
        }
        // The plugins go first, at once.
        assertTrue(PluginRegistry.state.value.loaded.isEmpty())
        // The cap on the wait lets the app exit while the writes still hang...
        assertTrue(exited.await(10, TimeUnit.SECONDS))
        // ...and the server step, which comes after them, hasn't run.
        assertTrue(chain.ready.value)

        // Releasing the lock lets the held write finish and the later steps run, after which ready
        // turns false within 20 seconds.
        release.countDown()
        runBlocking { withTimeout(20_000) { chain.ready.first { !it } } }
        assertEquals("tap Start", file.readText())
        assertEquals(1, exits.get())
        // Closes the demo project opened at the start of the test.
        EventFlows.emit(ProjectEvent.Closed)
    }
}
