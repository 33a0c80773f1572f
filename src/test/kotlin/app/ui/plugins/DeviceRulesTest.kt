/*
 * Unit tests of the rules behind the device list: parsing adb devices output and simctl JSON, the
 * row action chosen by DeviceSubtitles.styleFor, the empty-state text and the team ID format. Each
 * test feeds literal input and compares mapped fields, so no tools or UI are involved.
 */
package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class DeviceRulesTest {
    private val pixel = ConnectedDevice("emulator-5554", "Pixel 7", DevicePlatform.ANDROID, avdName = "Pixel_7_API_34")
    private val phone = ConnectedDevice("R58M", "Galaxy S21", DevicePlatform.ANDROID)
    private val sim = ConnectedDevice("5A1C", "iPhone 15", DevicePlatform.IOS, isOnline = false)

    @Test
    fun adbStatesBecomeOnlineOrAttentionRows() {
        // Header lines are skipped. Only the device state counts as online, while unauthorized,
        // offline and no-permissions rows become offline rows that each carry an attentionHint.
        // The model: field gives the display name, with its underscore turned into a space.
        val listed = DeviceTools.parseAdbDevices(
            """
            * daemon started successfully
            List of devices attached
            R58M           device usb:1-1 product:o1s model:Galaxy_S21 device:o1s transport_id:3
            ZY22           unauthorized usb:1-2 transport_id:4
            emulator-5556  offline
            0123abc        no permissions (missing udev rules? user is in the plugdev group); see [https://developer.android.com/tools/device.html]

            """.trimIndent(),
        )
        assertEquals(listOf("R58M", "ZY22", "emulator-5556", "0123abc"), listed.map { it.serial })
        assertEquals("Galaxy S21", listed[0].displayName)
        assertEquals(listOf(true, false, false, false), listed.map { it.isOnline })
        assertNull(listed[0].attentionHint)
        assertEquals(3, listed.count { it.attentionHint != null })
        assertTrue(listed[3].attentionHint!!.contains("udev"))
    }

    @Test
    fun simctlListKeepsAvailableSimulatorsOnlineWhenBooted() {
        val sims = DeviceTools.parseSimulators(
            """{"devices":{"rt.iOS-17":[{"udid":"A","name":"iPhone 15","state":"Booted","isAvailable":true},
               {"udid":"B","name":"iPad","state":"Shutdown","isAvailable":false}],
               "rt.iOS-16":[{"udid":"C","name":"iPhone 14","state":"Shutdown","isAvailable":true}]}}""",
        )
        // B is dropped because isAvailable is false. A is online because it is Booted, and C is
        // kept but offline.
        assertEquals(listOf("A" to true, "C" to false), sims.map { it.serial to it.isOnline })
    }

    @Test
    fun rowsBootEmulatorsByAvdAndShutThemDownBySerial() {
        val calls = mutableListOf<String>()
        // The first argument is the set of serials that count as busy. The four lambdas are, in
        // order, boot and stop for simulators and then boot and stop for emulators.
        val style = DeviceSubtitles.styleFor(
            setOf("5A1C"), { calls += "bootSim $it" }, { calls += "stopSim $it" }, { calls += "bootEmu $it" }, { calls += "stopEmu $it" },
        )
        val stopped = pixel.copy(serial = "Pixel_7_API_34", isOnline = false)
        // An online AVD row stops by serial, an offline one boots by AVD name, and the offline
        // simulator boots by UDID, even though 5A1C is busy. A phone without an AVD gets no action
        // label.
        listOf(pixel, stopped, sim).forEach(style::act)
        assertEquals(listOf("stopEmu emulator-5554", "bootEmu Pixel_7_API_34", "bootSim 5A1C"), calls)
        assertEquals(listOf("Shut down", "Boot", null), listOf(pixel, stopped, phone).map(style::actionLabel))
        assertEquals(listOf(false, true), listOf(pixel, sim).map(style::isBusy))
    }

    @Test
    fun theEmptyPickerNamesWhatIsMissingBothFirst() {
        // When both tools are missing, the message names both first. When nothing is missing,
        // includeSimulators alone decides whether simulators are mentioned.
        assertEquals(true, emptyStateMessage(setOf(HostTool.ADB, HostTool.XCODE)).startsWith("Neither adb nor Xcode"))
        assertEquals(true, emptyStateMessage(setOf(HostTool.ADB)).startsWith("adb wasn't found"))
        assertEquals(true, emptyStateMessage(emptySet(), includeSimulators = true).contains("simulator"))
        assertEquals(false, emptyStateMessage(emptySet(), includeSimulators = false).contains("simulator"))
    }

    @Test
    fun teamIdsAreTenCapitalsOrDigits() {
        // Valid only with exactly ten characters, each an uppercase letter or a digit. Lowercase,
        // nine characters or a hyphen each fail.
        assertEquals(listOf(true, false, false, false), listOf("ABCDE12345", "abcde12345", "ABCDE1234", "ABCDE-2345").map(TeamIdRepository::isValid))
    }
}
