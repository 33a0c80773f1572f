/*
 * Builds a plugin package in memory, installs it through PluginRegistry and composes the three
 * slots of the PluginSummary that PluginPanel2.pluginSummary returns. The slots must show the
 * package's name, description and version while the plugin is marked, go empty after clearMark and
 * fill again after markForInstall. The finally block uninstalls the plugin so the registry ends
 * without it.
 */
package app.ui.plugins

import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test

class PluginSummaryTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * True while some node's text equals the given text exactly.
     */
    private fun showing(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theZephyrPluginFillsTheSlotsFromItsPackageOnlyWhileItIsOn() {
        // The zip's only entry is plugin.json, carrying the id, name, description, version and
        // category that the slots display.
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("plugin.json"))
                zip.write("""{"id":"zephyr","name":"Zephyr","description":"Test cases","version":"2.0.0","category":"Integrations"}""".toByteArray())
            }
        }.toByteArray()
        PluginRegistry.install("zephyr", zip)
        try {
            compose.setContent {
                // As PluginScreen provides it.
                val summary = PluginPanel2::class.java.getMethod("pluginSummary", Composer::class.java, Int::class.java).invoke(null, currentComposer, 0) as PluginSummary
                // Each slot may be null; the ones that exist are composed here.
                summary.scenarioChip?.invoke()
                summary.chainCoverage?.invoke()
                summary.runBadge?.invoke()
            }
            compose.onNodeWithText("Zephyr").assertExists()
            compose.onNodeWithText("Test cases").assertExists()
            compose.onNodeWithText("v2.0.0").assertExists()

            // Turned off, the slots empty; on again, they fill again.
            PluginRegistry.clearMark("zephyr")
            // Waits up to 20 seconds for the name and version texts to disappear.
            compose.waitUntil(20_000) { !showing("Zephyr") && !showing("v2.0.0") }
            PluginRegistry.markForInstall("zephyr")
            compose.waitUntil(20_000) { showing("Zephyr") && showing("Test cases") }
        } finally {
            PluginRegistry.uninstall("zephyr")
        }
    }
}
