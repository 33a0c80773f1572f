/*
 * Checks that ProcessRunner resolves commands to absolute executables or leaves unknown names
 * bare, and how run reports processes.
 */
package ge.devtool.app.util

import kotlinx.coroutines.runBlocking
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProcessRunnerTest {
    @Test
    fun resolvesOnPathAndKeepsTheBareNameWhenMissing() {
        val sh = ProcessRunner.resolveCommand("sh")
        assertTrue(File(sh).isAbsolute && File(sh).canExecute(), sh)
        assertEquals("no-such-tool-here", ProcessRunner.resolveCommand("no-such-tool-here"))
    }

    @Test
    fun runReportsExitCodeAndOutputAndFailsWhenItCannotStart() = runBlocking {
        val out = ProcessRunner.run(listOf("sh", "-c", "echo hi; echo err >&2; exit 3")).getOrThrow()
        assertEquals(3, out.exitCode)
        // stderr lands in the same output after stdout, and a nonzero exit still gives a success
        // result.
        assertEquals("hi\nerr\n", out.output)
        assertTrue(ProcessRunner.run(listOf("no-such-tool-here")).isFailure)
    }
}
