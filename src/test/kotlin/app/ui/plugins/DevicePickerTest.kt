/*
 * Renders DevicePickerContent with fixed devices and records each callback as a string, so the
 * order of calls can be asserted. The first test checks three things: the two online devices are
 * counted as running, an offline device with an attentionHint gets a row showing that hint, and an
 * offline AVD with no hint gets no row. In the same test, picking a row calls onSelect and then
 * onDismiss, and Manage calls onManage and then onDismiss. The second test matches the empty
 * picker's text against emptyStateMessage for the missing tool.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

class DevicePickerTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun listsRunningDevicesAndAttentionRowsAndPicksOne() {
        val pixel = ConnectedDevice("emulator-5554", "Pixel 7", DevicePlatform.ANDROID, avdName = "Pixel_7")
        val phone = ConnectedDevice("R58M", "Galaxy S21", DevicePlatform.ANDROID)
        val locked = ConnectedDevice("ZY22", "Moto G", DevicePlatform.ANDROID, isOnline = false, attentionHint = "Allow USB debugging")
        val stopped = ConnectedDevice("Nexus_5", "Nexus 5", DevicePlatform.ANDROID, isOnline = false, avdName = "Nexus_5")
        val events = mutableListOf<String>()
        compose.setContent {
            Column {
                DevicePickerContent(
                    devices = listOf(pixel, phone, locked, stopped),
                    tools = emptySet(),
                    selected = pixel,
                    onDismiss = { events += "dismiss" },
                    onSelect = { events += "select ${it.serial}" },
                    onRefresh = { events += "refresh" },
                    onManage = { events += "manage" },
                )
            }
        }
        compose.onNodeWithText("2 running").assertExists()
        compose.onNodeWithText("Pixel 7").assertExists()
        compose.onNodeWithText("Allow USB debugging").assertExists()
        // Nexus_5 is offline and has only an AVD name and no hint, so no node carries its name.
        assertEquals(0, compose.onAllNodesWithText("Nexus 5").fetchSemanticsNodes().size)

        compose.onNodeWithText("Galaxy S21").performClick()
        compose.onNodeWithText("Manage devices…").performClick()
        // Each action closes the picker after its own callback, which is why dismiss follows both
        // select and manage.
        assertEquals(listOf("select R58M", "dismiss", "manage", "dismiss"), events)
    }

    @Test
    fun anEmptyPickerSaysWhichToolIsMissing() {
        compose.setContent {
            Column { DevicePickerContent(emptyList(), setOf(HostTool.ADB), null, {}, {}, {}, {}) }
        }
        compose.onNodeWithText(emptyStateMessage(setOf(HostTool.ADB))).assertExists()
    }
}
