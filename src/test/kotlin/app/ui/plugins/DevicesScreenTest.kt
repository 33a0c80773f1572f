/*
 * Covers the Devices screen and its pure helpers filterDevices and fillTemplate, plus the Commands
 * tab running real commands through DeviceStore. DevicesSectionModel is built from the device
 * list, the picked device, a set of missing tools, the command log and two strings, the first of
 * which fills {pkg}. DevicesSectionActions wires only refresh, execute and clear-log here.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class DevicesScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val pixel = ConnectedDevice("emulator-5554", "Pixel 7", DevicePlatform.ANDROID, avdName = "Pixel_7_API_34")
    private val phone = ConnectedDevice("R58M", "Galaxy S21", DevicePlatform.ANDROID)
    private val sim = ConnectedDevice("5A1C", "iPhone 15", DevicePlatform.IOS, isOnline = false)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Four no-op callbacks come first. Refresh appends to the given list, and execute and
     * clear-log go to DeviceStore so the log on screen is the store's.
     */
    private fun actions(refreshes: MutableList<String>) = DevicesSectionActions(
        {}, {}, {}, {}, onRefreshDevices = { refreshes += "refresh" },
        onExecuteCommand = { DeviceStore.execute(it) }, onClearLogs = DeviceStore::clearLog,
    )

    @Test
    fun searchFiltersTheListButNotTheCount() {
        val refreshes = mutableListOf<String>()
        compose.setContent {
            Column { DevicesScreen(DevicesSectionModel(listOf(pixel, phone, sim), null, emptySet(), emptyList(), "", ""), actions(refreshes)) }
        }
        // Surrounding spaces are trimmed before matching. The count still reads 2 of 3 online
        // because it comes from the unfiltered list.
        compose.onNode(hasSetTextAction()).performTextInput(" pixel ")
        compose.waitForIdle()
        assertEquals(listOf(true, false, false), listOf("Pixel 7", "Galaxy S21", "iPhone 15").map(::shown))
        compose.onNodeWithText("2 of 3 online").assertExists()
        compose.onNodeWithText("Refresh").performClick()
        assertEquals(listOf("refresh"), refreshes)
    }

    @Test
    fun aTemplateFillsThePickedDeviceAndACommandRunsOnItThroughTheStandIn() {
        // Each device's packages file lists a different package, so a package listing shows which
        // device a command ran on.
        val root = File(System.getenv("DEVTOOL_STUB_DEVICES")).apply { deleteRecursively() }
        listOf("R58M", "S9").forEach { serial ->
            File(root, "android/$serial").mkdirs()
            File(root, "android/$serial/packages").writeText(if (serial == "R58M") "com.example.app\n" else "com.other\n")
        }
        runBlocking { DeviceStore.refresh().join() }
        // The device picked in the store supplies {serial} for Run and Execute. The log is cleared
        // so the size checks below count only this test's runs.
        DeviceStore.select(DeviceStore.state().value.devices.single { it.serial == "R58M" })
        DeviceStore.clearLog()
        compose.setContent {
            val log by DeviceStore.commandLog().collectAsState()
            Column { DevicesScreen(DevicesSectionModel(listOf(phone), phone, emptySet(), log, "com.example.app", ""), actions(mutableListOf())) }
        }
        compose.onNodeWithText("Commands").performClick()
        compose.onNodeWithText("Clear app data").performClick()
        compose.onNodeWithText("adb -s R58M shell pm clear com.example.app").assertExists()
        assertTrue(DeviceStore.commandLog().value.isEmpty(), "picking a template only fills it in")

        // A template's Run runs it, filled in, on the picked device; the one used last comes first.
        compose.onAllNodesWithText("Run")[PackageRepository.packages().value.filter { it.platform != DevicePlatform.IOS }.indexOfFirst { it.label == "List packages" }].performClick()
        compose.waitUntil(10_000) { DeviceStore.commandLog().value.isNotEmpty() }
        assertEquals("package:com.example.app", DeviceStore.commandLog().value.single().output.trim(), "runs on the picked device")
        // The template just run is moved to the front, and its stored command keeps the
        // placeholder.
        assertEquals("adb -s {serial} shell pm list packages", PackageRepository.packages().value.first().command, "used last comes first")

        // The typed command has no -s, yet its expected output is R58M, the picked device's
        // serial.
        compose.onNode(hasSetTextAction()).performTextReplacement("adb shell getprop ro.product.model")
        compose.waitForIdle()
        compose.onNodeWithText("Execute").performClick()
        compose.waitUntil(10_000) { DeviceStore.commandLog().value.size == 2 }
        val record = DeviceStore.commandLog().value.first { "getprop" in it.command }
        assertFalse(record.failed, record.output)
        assertEquals("R58M", record.output.trim(), "runs on the picked device")
        // The first run's output stays on screen after the second.
        compose.onAllNodesWithText("package:com.example.app").onFirst().assertExists()
    }

    @Test
    fun searchMatchesNameSerialOrAvdIgnoringCaseAndSpaces() {
        val all = listOf(pixel, phone, sim)
        // A blank query returns the whole list. Matching ignores case and checks display name,
        // serial and AVD name, so api_34 finds the emulator by its AVD.
        assertEquals(all, filterDevices(all, "   "))
        assertEquals(listOf(pixel), filterDevices(all, " pixel "))
        assertEquals(listOf(phone), filterDevices(all, "r58"))
        assertEquals(listOf(pixel), filterDevices(all, "api_34"))
        assertEquals(emptyList(), filterDevices(all, "nexus"))
    }

    @Test
    fun templatesFillKnownValuesAndKeepBlanksAsPlaceholders() {
        assertEquals(
            "adb -s emulator-5554 shell pm clear com.example",
            fillTemplate("adb -s {serial} shell pm clear {pkg}", "com.example", "", "emulator-5554"),
        )
        // Blank or whitespace-only values leave their placeholders in place rather than an empty
        // slot.
        assertEquals("{pkg} {bundleId} {serial}", fillTemplate("{pkg} {bundleId} {serial}", " ", "", ""))
        assertEquals("-s 10.0.2.2:5555rm-rf", fillTemplate("-s {serial}", "", "", "10.0.2.2:5555; rm -rf"))
    }
}
