/*
 * Exercises the updates section, the update policy overrides, managed installs, release downloads,
 * plugin update notices and the version and changelog helpers against a local release feed. The
 * companion starts a server process once for the whole class and publishes its port in the
 * devtool.serverPort system property before any test runs. stopServer kills that process and
 * clears the property. Tests that change shared stores, such as the policy presets or the
 * installed plugins, undo the change in finally blocks so the next test starts from defaults even
 * after a failed assertion.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.devtool.app.storage.AppPaths
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

class UpdatesTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Checking and downloading run asynchronously against the server, so this polls for up to ten
     * seconds. Counting fetched nodes avoids failing while the text is not yet shown.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The switch on the row of the policy override [label], found when clicked (earlier tests may add switches above it, also while it is looked for). */
    private fun switchOf(label: String) {
        // A toggleable node counts as being on the label's row when its top is within 24 px of the
        // label's top. For example, a label at 300 and a switch at 310 differ by 10, which is
        // under 24, so the switch matches. The label's position is read again each time the
        // matcher runs, so it follows rows that shift as switches are added above.
        val onRow = SemanticsMatcher("on the row of $label") {
            abs(it.boundsInRoot.top - rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top) < 24f
        }
        rule.onNode(isToggleable() and onRow).performClick()
    }

    @Test
    fun checkingTheLocalFeedOffersTheNewestReleaseAndDownloadsIt() {
        val actions = NavigationActions()
        rule.setContent { Column { UpdatesSection(actions) } }
        rule.onNodeWithText("Check now").performClick()
        waitForText("v1.2.0 available")
        // The local feed is expected to hold two releases newer than the running version, together
        // with their notes.
        rule.onNodeWithText("In the 2 releases since yours.").assertExists()
        rule.onNodeWithText("Presets can be copied between projects").assertExists()
        rule.onNodeWithText("Download").performClick()
        waitForText("Open installer")
        val file = File(AppPaths.updatesDir, "dev-scenario-1.2.0.zip")
        // The file on disk must be exactly as long as the sizeBytes reported in the update info,
        // so a truncated download fails this check.
        assertEquals(actions.updateInfo.value!!.sizeBytes, file.length())
        assertEquals(DownloadState.READY_TO_INSTALL, actions.downloadState.value)
        // Storage clears the download: the page offers it again.
        AppPaths.updatesDir.deleteRecursively()
        rule.onNodeWithText("Open installer").performClick()
        waitForText("Download")
    }

    @Test
    fun theOverridesReachTheOfferedUpdateAsDrawnAndTheKillSwitchTakesTheAppOutOfUse() {
        val actions = NavigationActions()
        var quits = 0
        // The gate around the window's content, as the window holds it.
        rule.setContent { KillSwitchGate({ quits++ }) { Column { UpdatesSection(actions); UpdatePolicyContent() } } }
        rule.onNodeWithText("Check now").performClick()
        waitForText("v1.2.0 available")
        try {
            // Kill switch, then Update required.
            switchOf("Update required")
            rule.onNodeWithText("Required: versions below this one stop working", substring = true).assertExists()
            switchOf("Kill switch")
            rule.onNodeWithText("Dev Scenario is unavailable").assertExists()
            // Once the kill switch is on, the update offer is no longer drawn.
            rule.onNodeWithText("v1.2.0 available").assertDoesNotExist()
            rule.onNodeWithText("Quit").performClick()
            rule.runOnIdle { assertEquals(1, quits) }
        } finally {
            // Resetting in finally keeps the overrides from leaking into later tests. The check
            // after it confirms that reset brings the store back to a default UpdatePolicy.
            ResetPresets.reset()
        }
        assertEquals(UpdatePolicy(), UpdatePolicyStore.state.value)
    }

    @Test
    fun aManagedInstallShowsOnlyItsVersionAndNeverChecks() {
        // single fails unless exactly one preset has this label.
        ResetPresets.apply(ResetPresets.all().single { it.label == "Managed install" })
        try {
            val actions = NavigationActions()
            rule.setContent { Column { UpdatesSection(actions) } }
            rule.onNodeWithText("managed").assertExists()
            rule.onNodeWithText("Check now").assertDoesNotExist()
            // Calling checkForUpdates directly still leaves the state IDLE, so a managed install
            // is refused by the action itself and not only by the hidden button.
            actions.checkForUpdates()
            assertEquals(UpdateCheckState.IDLE, actions.checkState.value)
        } finally {
            ResetPresets.reset()
        }
        assertFalse(ManagedPolicy.managed)
    }

    @Test
    fun aDownloadWhoseChecksumDiffersIsRefusedAndNotKept() {
        val release = ReleaseFeed.releases().single { it.tag == "app-v1.1.0" }
        val target = File(AppPaths.updatesDir, "bad.zip")
        // The 1.1.0 release is copied with a different sha256, and download must throw. Afterwards
        // neither the target file nor its ".part" file may remain.
        assertFailsWith<IllegalStateException> { ReleaseFeed.download(release.copy(sha256 = "00"), target) {} }
        assertFalse(target.exists())
        assertFalse(File(target.path + ".part").exists())
    }

    @Test
    fun theNoticeNamesTheInstalledPluginsTheMarketplaceHasNewerVersionsOf() {
        // Builds a plugin archive in memory that holds only plugin.json at version 0.9.0, for the
        // marketplace to have newer versions of.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("plugin.json"))
                it.write("""{"id": "artifactory", "name": "Build Artifacts", "description": "", "version": "0.9.0", "category": "Integrations"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("artifactory", zip)
        try {
            // Disabling for 1.2.0 is expected to list only the installed plugin that has a newer
            // version, named by its display name.
            PluginUpdateStore.disableUpdatesFor("1.2.0")
            assertEquals(listOf("Build Artifacts"), PluginUpdateStore.updates.value.map { it.name })
            assertEquals("Build Artifacts has a new version for 1.2.0 and stays off until updated.", buildUpdateMessage(listOf("Build Artifacts"), "1.2.0"))
            // Names are joined with commas and "and" before the last one, and the verbs turn
            // plural for more than one plugin.
            assertEquals("A, B and C have new versions for 1.2.0 and stay off until updated.", buildUpdateMessage(listOf("A", "B", "C"), "1.2.0"))
        } finally {
            PluginRegistry.uninstall("artifactory")
        }
    }

    @Test
    fun releaseNotesVersionsAndTheStatusTag() {
        // Both "-" and "*" bullets count, and a heading with a trailing colon is still recognised.
        // A text that opens with a heading has no summary.
        val log = ChangeLog.parse("## New\n- Presets\n* Sort\n## Fixes:\n- History")
        assertEquals(listOf("Presets", "Sort"), log.newItems)
        assertEquals(listOf("History"), log.fixItems)
        assertNull(log.summary)
        // Leading plain lines are joined with a space to form the summary, which stops at the
        // blank line.
        assertEquals("Faster runs. Calmer console.", ChangeLog.parse("Faster runs.\nCalmer console.\n\n- later").summary)
        assertTrue(ChangeLog.parse("## New\n").isGeneric)
        // Versions compare part by part as numbers, so 10 beats 9 even though "1.10" sorts below
        // "1.9" as text. A missing part counts as 0, which makes 1.2 equal to 1.2.0.
        assertTrue(compareVersions("1.10.0", "1.9.2") > 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertEquals("1.2.3", versionFromTag("app-v1.2.3"))
        assertEquals("1.2.3", versionFromTag("v1.2.3"))
        // CHECKING wins over both flags. When idle, an available update wins over a failure.
        assertEquals("checking", statusLabel(UpdateCheckState.CHECKING, updateAvailable = true, failed = true))
        assertEquals("update available", statusLabel(UpdateCheckState.IDLE, updateAvailable = true, failed = true))
        assertEquals("Open installer", installPromptFor(InstallAction.InstallKind.RESTART, failed = true).button)
    }

    companion object {
        private var server: Process? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs the stub server from source with this JVM's own java launcher and passes port
            // 0. Stderr is merged so that the "listening on" line can be read from a single
            // stream.
            val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LocalServer.java", "0")
                .redirectErrorStream(true).start()
            server = process
            // This blocks until the server prints its port. first throws if the output ends
            // without that line.
            val port = process.inputStream.bufferedReader().lineSequence().first { it.startsWith("listening on ") }.removePrefix("listening on ")
            System.setProperty("devtool.serverPort", port)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // The safe call skips the kill when the server was never started.
            server?.destroyForcibly()
            System.clearProperty("devtool.serverPort")
        }
    }
}
