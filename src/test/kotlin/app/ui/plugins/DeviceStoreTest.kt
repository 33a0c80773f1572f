/*
 * Drives DeviceStore against the tools found first on PATH, which read device state from files
 * under the DEVTOOL_STUB_DEVICES directory. Before each test, standIns rebuilds that directory
 * with one online phone, one unauthorized phone, one AVD and one shut-down simulator. Each test
 * then calls refresh, boot, shutdown or deepUninstall, joins the returned Job and reads
 * DeviceStore.state().
 */
package app.ui.plugins

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test

/** The device list against the stand-in tools in stubs/ (first on the tests' PATH). */
class DeviceStoreTest {
    /**
     * Fails when the test class is built if the variable is unset, so a run outside the configured
     * environment stops with that message.
     */
    private val root = File(System.getenv("DEVTOOL_STUB_DEVICES") ?: error("the tests run with stubs/ on PATH"))

    @Before
    fun standIns() {
        // Wiped first so changes an earlier test made under root, such as removed packages or
        // booted devices, don't carry over.
        root.deleteRecursively()
        File(root, "avds").mkdirs()
        File(root, "avds/Pixel_7").writeText("Pixel 7")
        File(root, "avds/Pixel_7.packages").writeText("com.android.settings\n")
        phone("R58M", "device", "Galaxy S21", "com.example.app\ncom.android.chrome\n")
        phone("ZY22", "unauthorized", "Moto G", "")
        simulator("5A1C-IPHONE", "iPhone 15", "Shutdown")
    }

    /**
     * One folder per serial, whose state, model and packages files hold the adb state word, the
     * model name and one package per line.
     */
    private fun phone(serial: String, state: String, model: String, packages: String) = File(root, "android/$serial").run {
        mkdirs()
        File(this, "state").writeText(state)
        File(this, "model").writeText(model)
        File(this, "packages").writeText(packages)
    }

    private fun simulator(udid: String, name: String, state: String) = File(root, "ios/$udid").run {
        mkdirs()
        File(this, "name").writeText(name)
        File(this, "runtime").writeText("com.apple.CoreSimulator.SimRuntime.iOS-17-0")
        File(this, "state").writeText(state)
    }

    /**
     * Reads the current snapshot on each call, so after a join it reflects the finished operation.
     */
    private fun devices() = DeviceStore.state().value.devices

    @Test
    fun refreshListsPhonesAttentionAndStoppedEmulatorsAndBootingBringsOneOnline() = runBlocking {
        DeviceStore.refresh().join()
        val (phone, locked, avd) = listOf("R58M", "ZY22", "Pixel_7").map { s -> devices().single { it.serial == s } }
        assertTrue(phone.isOnline)
        assertEquals("Galaxy S21", phone.displayName)
        assertFalse(locked.isOnline)
        assertNotNull(locked.attentionHint)
        assertEquals("Pixel_7" to false, avd.avdName to avd.isOnline)
        // This test leaves devtool.flavor unset, so the shut-down simulator folder produces no
        // row.
        assertTrue(devices().none { it.platform == DevicePlatform.IOS }, "simulators are for dev builds")
        assertTrue(DeviceStore.state().value.hasDevices())
        DeviceStore.select(locked)
        // After a second refresh, ZY22 stays selected although it is offline and carries a hint.
        DeviceStore.refresh().join()
        assertEquals("ZY22", DeviceStore.state().value.device()?.serial, "a picked device that asks for something stays picked")

        DeviceStore.bootEmulator("Pixel_7").join()
        val emulator = devices().single { it.avdName == "Pixel_7" }
        assertEquals("emulator-5554", emulator.serial)
        assertTrue(emulator.isOnline)
        assertEquals("Pixel 7", emulator.displayName)
        // Once the boot Job completes, toggling must be empty so no row is left busy.
        assertTrue(DeviceStore.state().value.toggling.isEmpty())

        DeviceStore.select(emulator)
        DeviceStore.shutdownEmulator("emulator-5554").join()
        assertFalse(devices().single { it.avdName == "Pixel_7" }.isOnline)
        // Shutting down the selected emulator clears the selection.
        assertEquals(null, DeviceStore.state().value.device(), "the picked device went away")
    }

    @Test
    fun devBuildsBootAndShutDownSimulators() = runBlocking {
        // Set before the store calls and cleared in finally so later tests see the default build.
        System.setProperty("devtool.flavor", "dev")
        try {
            DeviceStore.bootSimulator("5A1C-IPHONE").join()
            assertTrue(devices().single { it.serial == "5A1C-IPHONE" }.isOnline)
            DeviceStore.shutdownSimulator("5A1C-IPHONE").join()
            assertFalse(devices().single { it.serial == "5A1C-IPHONE" }.isOnline)
            assertEquals(emptySet(), DeviceStore.state().value.missingTools)
        } finally {
            System.clearProperty("devtool.flavor")
        }
    }

    @Test
    fun deepUninstallRemovesThePackageAndItsFiles() = runBlocking {
        val data = File(root, "android/R58M/sdcard/Android/data/com.example.app").apply { mkdirs() }
        File(data, "cache.db").writeText("x")
        var result: Result<String>? = null
        // The outcome arrives through the callback, which must have run by the time join returns.
        DeviceStore.deepUninstall("R58M", "com.example.app") { result = it }.join()
        assertTrue(result!!.isSuccess, result.toString())
        assertEquals(listOf("com.android.chrome"), File(root, "android/R58M/packages").readLines().filter { it.isNotBlank() })
        assertFalse(data.exists())

        // A second uninstall still succeeds, with a message that the package wasn't installed. On
        // the unauthorized ZY22 the call fails with an error naming that state.
        DeviceStore.deepUninstall("R58M", "com.example.app") { result = it }.join()
        assertTrue(result!!.getOrThrow().contains("wasn't installed"))
        DeviceStore.deepUninstall("ZY22", "com.example.app") { result = it }.join()
        assertTrue(result!!.exceptionOrNull()?.message.orEmpty().contains("unauthorized"))
    }
}
