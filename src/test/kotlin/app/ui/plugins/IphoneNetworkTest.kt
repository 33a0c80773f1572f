package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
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
        compose.onAllNodesWithText("Reconnect")[1].performClick()
        assertEquals(listOf("U2"), asked)
    }

    @Test
    fun theLinkFollowsUsbIphonesOnlyAndSaysWhyThereIsNoTunnel() = runBlocking {
        val scope = supervisedScope(Dispatchers.IO)
        val saved = mutableListOf<String>()
        val sink = object : DataSink {
            override fun redact(rawValue: String) = ValueRedactor().redact(rawValue)
            override suspend fun save(sanitizedValue: String) { saved += sanitizedValue }
        }
        val repository = NetworkRepository(scope, sink, BackoffPolicy(10, 20), MutableStateFlow(true))
        repository.attach(listOf(
            ConnectedDevice("U1", "Ana's iPhone", DevicePlatform.IOS, isPhysicalIos = true),
            ConnectedDevice("SIM", "iPhone 15", DevicePlatform.IOS),
        ))
        assertEquals(listOf("U1"), repository.devices.value.map { it.id })
        val linked = withTimeout(20_000) { repository.devices.first { it.single().detail != null } }.single()
        assertEquals(TunnelState.NO_TUNNEL to "iproxy (libimobiledevice) not found", linked.state to linked.detail)
        repository.reconnect("U1")
        repository.attach(null)
        assertEquals(emptyList(), repository.devices.value)
        scope.cancel()
    }

    @Test
    fun backoffDoublesUpToItsCapAndTheRedactorMasksCredentials() {
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 30_000L), listOf(0, 1, 2, 9).map(BackoffPolicy()::delayFor))
        assertEquals(
            "GET /v1?token=***&page=2\nAuthorization: ***\nAccept: */*",
            ValueRedactor().redact("GET /v1?token=abc123&page=2\nAuthorization: Bearer xyz\nAccept: */*"),
        )
        assertEquals(null, ValueRedactor().redact("  "))
    }
}
