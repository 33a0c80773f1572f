/*
 * Covers the iPhone network card and NetworkRepository. The card shows its labels with the plugin
 * off, and each row's Reconnect passes that row's id. The repository keeps only USB iPhones from
 * DeviceStore, and runs one tunnel process per phone. It saves each read value through a sink that
 * redacts it, restarts the tunnel on reconnect and stops it when the phone leaves. The device test
 * builds device folders under the directory named by DEVTOOL_STUB_DEVICES before it refreshes
 * DeviceStore.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.collectAsState
import java.io.File
import java.util.Collections
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ge.devtool.app.storage.supervisedScope
import org.junit.Rule
import org.junit.Test

class IphoneNetworkTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun withThePluginOffTheCardSaysSoAndEachRowReconnectsItsOwnIphone() {
        val asked = mutableListOf<String>()
        compose.setContent {
            Column {
                IphoneNetworkCard(
                    devices = listOf(
                        IphoneDevice("U1", "Ana's iPhone", TunnelState.CONNECTED),
                        IphoneDevice("U2", null, TunnelState.NO_TUNNEL, "iproxy quit (1)"),
                    ),
                    enabled = false,
                    onReconnect = { asked += it },
                )
            }
        }
        compose.onNodeWithText("Plugin off").assertExists()
        compose.onNodeWithText("iproxy quit (1)").assertExists()
        // The second Reconnect belongs to the U2 row, so only "U2" reaches the callback, even with
        // the plugin off.
        compose.onAllNodesWithText("Reconnect")[1].performClick()
        assertEquals(listOf("U2"), asked)
    }

    /** Polls [done] (the tunnel's processes need the CPU a busy wait would take) for at most 60 s. */
    private suspend fun until(done: () -> Boolean) = withTimeout(60_000) { while (!done()) delay(100) }

    @Test
    fun aUsbIphoneIsListedItsRowShowsTheTunnelThroughIproxyAndReconnectRestartsIt() = runBlocking {
        val root = File(System.getenv("DEVTOOL_STUB_DEVICES") ?: error("the tests run with stubs/ on PATH"))
        // Clearing the folder first drops devices left by earlier runs.
        root.deleteRecursively()
        val phone = File(root, "iphone/00008030-AB").apply { mkdirs() }
        File(phone, "name").writeText("Ana's iPhone")
        // This text later arrives in saved with the token value masked.
        File(phone, "port-27100").writeText("GET /v1/cart?token=abc123\n")
        File(root, "ios/SIM").mkdirs()
        // A booted simulator is also present; the repository must leave it out.
        mapOf("name" to "iPhone 15", "runtime" to "iOS-17", "state" to "Booted").forEach { (k, v) -> File(root, "ios/SIM/$k").writeText(v) }
        System.setProperty("devtool.flavor", "dev")
        // The flavor property is set only for this refresh and is cleared even if the refresh
        // fails.
        try { DeviceStore.refresh().join() } finally { System.clearProperty("devtool.flavor") }

        val scope = supervisedScope(Dispatchers.IO)
        val saved = Collections.synchronizedList(mutableListOf<String>())
        // The sink masks each value with ValueRedactor. It collects into a synchronized list
        // because saves arrive from the IO scope while the test polls.
        val sink = object : DataSink {
            override fun redact(rawValue: String) = ValueRedactor().redact(rawValue)
            override suspend fun save(sanitizedValue: String) { saved += sanitizedValue }
        }
        val repository = NetworkRepository(scope, sink, BackoffPolicy(10, 20), MutableStateFlow(true))
        repository.attach(DeviceStore.devices.value)
        assertEquals(listOf("00008030-AB"), repository.devices.value.map { it.id }, "simulators have no USB link")
        compose.setContent {
            IphoneNetworkCard(repository.devices.collectAsState().value, enabled = true, onReconnect = repository::reconnect)
        }
        until { saved.size == 1 }
        compose.onNodeWithText("Connected").assertExists()
        compose.onNodeWithText("Ana's iPhone").assertExists()

        // Counts this process's children whose command line contains the phone's folder path,
        // which here are its tunnels.
        val tunnels = { ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains(phone.path) }.count() }
        compose.onNodeWithText("Reconnect").performClick()
        // Reconnect must end with a second save and exactly one tunnel, so the old tunnel is
        // replaced rather than added to.
        until { saved.size == 2 && tunnels() == 1L }
        assertEquals(listOf("GET /v1/cart?token=***", "GET /v1/cart?token=***"), saved.toList())

        phone.deleteRecursively()
        DeviceStore.refresh().join()
        repository.attach(DeviceStore.devices.value)
        // Once the folder is gone and devices are refreshed, attach drops the phone, and its
        // tunnel process must exit.
        assertEquals(emptyList(), repository.devices.value)
        until { tunnels() == 0L }
        scope.cancel()
    }

    @Test
    fun backoffDoublesUpToItsCapAndTheRedactorMasksCredentials() {
        // Attempts 0, 1 and 2 double from 1 000 ms. Attempt 9 would be 512 000 ms, so it is capped
        // at 30 000.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 30_000L), listOf(0, 1, 2, 9).map(BackoffPolicy()::delayFor))
        assertEquals(
            "GET /v1?token=***&page=2\nAuthorization: ***\nAccept: */*",
            ValueRedactor().redact("GET /v1?token=abc123&page=2\nAuthorization: Bearer xyz\nAccept: */*"),
        )
        // Blank input gives null rather than a masked string.
        assertEquals(null, ValueRedactor().redact("  "))
    }
}
