/*
 * Checks CliHandler.run by sending stdout and stderr into one buffer and pairing the exit status
 * with the trimmed text. --version prints only APP_VERSION with status 0, and no arguments prints
 * the usage with status 0. An unknown argument gives status 2, an error line and then the usage,
 * even when a valid flag comes before it.
 */
package app.ui.plugins

import ge.devtool.app.APP_VERSION
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class CliHandlerTest {
    /** Runs the CLI; returns its exit status and what it printed. */
    private fun cli(vararg args: String): Pair<Int, String> {
        // Both streams share one buffer so the error line and the usage can be checked together,
        // and autoflush makes the text readable before toString.
        val printed = ByteArrayOutputStream()
        val (out, err) = System.out to System.err
        System.setOut(PrintStream(printed, true))
        System.setErr(PrintStream(printed, true))
        try {
            return CliHandler.run(arrayOf(*args)) to printed.toString().trim()
        } finally {
            // Restored in finally so a throwing run doesn't leave later tests printing into this
            // buffer.
            System.setOut(out)
            System.setErr(err)
        }
    }

    @Test
    fun answersTheVersionAndTheUsageAndRefusesUnknownArguments() {
        assertEquals(0 to APP_VERSION, cli("--version"))
        val (status, usage) = cli()
        assertEquals(0, status)
        assertTrue(usage.startsWith("Usage:"), usage)
        val (badStatus, bad) = cli("--bogus")
        assertEquals(2, badStatus)
        assertTrue(bad.startsWith("Unknown argument: --bogus") && "Usage:" in bad, bad)
        assertEquals(2, cli("--version", "--bogus").first)
    }
}
