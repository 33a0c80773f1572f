/*
 * Exercises the settings window and its pages: opening on a deep link, keyword search, appearance
 * reset, cache clearing, secret store reset, privacy switches, the developer plan simulator and
 * license activation. Most tests compose one page, act on it by text or tag, and assert on the
 * global stores the page writes. Stores, plugin installs and system properties are global, so
 * tests that change them restore them at the end, some in finally blocks.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.SecretStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class SettingsPagesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theSettingsWindowOpensOnItsLinkSearchesByKeywordAndCloses() {
        var closed = 0
        // Counts onClose calls, so the test can check that Done closes the window exactly once.
        rule.setContent { SettingsDialog(NavigationActions(), onClose = { closed++ }, deepLinkPage = "license") }
        rule.onNodeWithText("Your license key and trial").assertExists()
        // The top bar's search field comes first, before the license key field.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("CACHE")
        // CACHE keeps Storage in the list and hides Appearance.
        rule.onNodeWithText("Appearance").assertDoesNotExist()
        rule.onNodeWithText("Storage").performClick()
        rule.onNodeWithText("What Dev Scenario keeps on this computer").assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.runOnIdle { assertEquals(1, closed) }
    }

    @Test
    fun nothingMatchingSaysSoAndTheIosTermsNeedADebugBuild() {
        rule.setContent { SettingsList("appearance", {}, { false }, "xcuitest") }
        rule.onNodeWithText("No settings match \"xcuitest\"").assertExists()
        // Without a debug build the driver keywords leave out xcuitest, and in a debug build the
        // device keywords include team id.
        assertFalse("xcuitest" in driverKeywords(debug = false))
        assertTrue("team id" in deviceKeywords(debug = true))
    }

    @Test
    fun aThemeCardSetsTheThemeAndRestoreDefaultsAsksThenResetsTheAppearance() {
        // Sets non-default values first so the reset has something to undo.
        AppearanceStore.setTextScale(1.2f)
        AppearanceStore.setKeepAwake(true)
        ScaleController.setScale(1.5f)
        rule.setContent { SettingsDialog(NavigationActions(), onClose = {}, deepLinkPage = "appearance") }
        rule.onNodeWithText("Light").performClick()
        rule.runOnIdle { assertEquals(AppearanceMode.LIGHT, AppearanceStore.state().value.appearance) }
        rule.onNodeWithText("Restore defaults").performClick()
        // Answering No leaves the Light theme in place.
        rule.onNodeWithText("No").performClick()
        rule.runOnIdle { assertEquals(AppearanceMode.LIGHT, AppearanceStore.state().value.appearance) }
        rule.onNodeWithText("Restore defaults").performClick()
        rule.onNodeWithText("Yes").performClick()
        rule.runOnIdle {
            // Apart from the window state, the appearance equals a default one with keep-awake
            // still on. The reset undid the theme and text scale but left keep-awake alone.
            assertEquals(KeepAwakeState(enabled = true), AppearanceStore.state().value.copy(windowState = null))
            assertEquals(1f, ScaleController.scale().value)
        }
        // Keep-awake is global and survives the reset, so it is turned off here.
        AppearanceStore.setKeepAwake(false)
    }

    @Test
    fun clearingTheCacheEmptiesItAndSaysHowMuchWasFreed() {
        // 2048 bytes should show as 2.0 KB, since 2048 / 1024 = 2.
        val file = File(AppPaths.cacheDir, "thumbs/a.bin").apply { parentFile.mkdirs(); writeBytes(ByteArray(2048)) }
        rule.setContent { Column { StorageScreen() } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("2.0 KB").fetchSemanticsNodes().isNotEmpty() }
        // The first Clear is the cache row's button, and it opens a confirm dialog.
        rule.onAllNodesWithText("Clear")[0].performClick()
        rule.onNodeWithText("Clear cache?").assertExists()
        // The last Clear node is the dialog's confirm button.
        rule.onAllNodesWithText("Clear")[rule.onAllNodesWithText("Clear").fetchSemanticsNodes().size - 1].performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Freed 2.0 KB").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(file.exists())
        // Clearing empties the cache but keeps its directory.
        assertTrue(AppPaths.cacheDir.isDirectory)
    }

    @Test
    fun secretsThatCantBeOpenedAreFlaggedAndTheConfirmedResetStartsAnEmptyStore() {
        // Writes a secrets file and key that the page is expected to flag as unopenable, so it
        // offers a reset.
        File(AppPaths.dataDir, "secrets.enc").writeBytes(ByteArray(40))
        File(AppPaths.dataDir, "secrets.key").writeBytes(ByteArray(16))
        rule.setContent { Column { SecretsStorage() } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Reset secrets").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Reset secrets").performClick()
        rule.onNodeWithText("Reset").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Reset; restart to finish").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Reset secrets").assertDoesNotExist()
        // After the confirmed reset, a new, empty store opens.
        assertTrue(SecretStore.canOpen())
    }

    @Test
    fun thePrivacySwitchesTurnCrashReportsAndUsageStatisticsOffAndOn() {
        @Suppress("UNCHECKED_CAST")
        val page = SectionLambdas.INSTANCE.privacySectionLambda as Any as @Composable () -> Unit
        rule.setContent { Column { page() } }
        val crash = CrashReportSettings.state.value.enabled
        val usage = Analytics.state.value.enabled
        // Crash reports, then usage statistics.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.runOnIdle {
            assertEquals(!crash, CrashReportSettings.state.value.enabled)
            assertEquals(!usage, Analytics.state.value.enabled)
        }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        // Clicking each switch twice brings both settings back.
        rule.runOnIdle { assertEquals(crash to usage, CrashReportSettings.state.value.enabled to Analytics.state.value.enabled) }
    }

    @Test
    fun aPretendedPlanNarrowsThePlanGateAndNeverWidensIt() {
        // Builds a plugin archive in memory whose manifest asks for the Team plan.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("plugin.json"))
                it.write("""{"id": "teamtool", "name": "Team Tool", "description": "", "version": "1.0.0", "category": "Tools", "plan": "Team plan"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("teamtool", zip)
        // The developer page as the settings window holds it: the real-license switch, then one per plan.
        @Suppress("UNCHECKED_CAST")
        val page = SectionLambdas.INSTANCE.developerSectionLambda as Any as @Composable () -> Unit
        rule.setContent { Column { page() } }
        try {
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 5))
            // While trial days remain, the plugin is allowed.
            assertTrue(PluginPolicy.isAllowed("teamtool"))
            rule.onNodeWithText("Free").assertExists()
            // Index 1 is the first plan switch after the real-license switch, and pretending that
            // plan narrows the gate.
            rule.onAllNodes(isToggleable())[1].performClick()
            rule.runOnIdle { assertFalse(PluginPolicy.isAllowed("teamtool")) }
            PluginRegistry.setEntitlements(Entitlements(licensed = false, trialDaysLeft = 0))
            // With the trial over, pretending Team still neither allows the plugin nor marks the
            // app licensed.
            rule.onAllNodes(isToggleable())[2].performClick()
            rule.runOnIdle {
                assertEquals(LicenseSimulator.LicensePlan.TEAM, LicenseSimulator.pretended.value)
                assertFalse(PluginPolicy.isAllowed("teamtool"))
                assertFalse(DialogHost.entitlements().value.licensed)
            }
        } finally {
            // The pretended plan and the install are global, so both are undone.
            LicenseSimulator.pretend(null)
            PluginRegistry.uninstall("teamtool")
        }
    }

    @Test
    fun theLicensePageSendsTheKeyToTheRefusingServerAndStaysUnlicensed() {
        // Starts the local stub server with the JDK's own java launcher, passing 0 as its port.
        // Error output is merged so the line reporting the port is read from one stream.
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LocalServer.java", "0")
            .redirectErrorStream(true).start()
        try {
            val port = server.inputStream.bufferedReader().lineSequence().first { it.startsWith("listening on ") }.removePrefix("listening on ")
            // The app reads the license server port from this system property.
            System.setProperty("devtool.serverPort", port)
            rule.setContent { Column { AboutContent() } }
            rule.onNodeWithTag("settings.license.key").performTextInput("ABCD-1234")
            rule.onNodeWithText("Activate").performClick()
            // The machine id is shown on the page and named in the refusal message.
            val id = ConsoleIdProvider.currentId()!!
            rule.onNodeWithText(id).assertExists()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("The license server refused this key for machine $id.").fetchSemanticsNodes().isNotEmpty() }
            assertFalse(DialogHost.entitlements().value.licensed)
        } finally {
            // The server process and the property are removed even if the test fails.
            server.destroyForcibly()
            System.clearProperty("devtool.serverPort")
        }
    }
}
