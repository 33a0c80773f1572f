package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The network link to the app on USB iPhones: while the network plugin is on ([flow]), each
 * attached iPhone gets a USB tunnel (`iproxy`) to the app's interceptor, whose calls are redacted
 * and saved through [sink]. A dropped link is tried again after [backoff]'s wait.
 */
class NetworkRepository(
    private val scope: CoroutineScope,
    private val sink: DataSink,
    private val backoff: BackoffPolicy,
    private val flow: StateFlow<Boolean>,
) {
    private val mutableDevices = MutableStateFlow<List<IphoneDevice>>(emptyList())
    val devices: StateFlow<List<IphoneDevice>> = mutableDevices.asStateFlow()
    private val links = ConcurrentHashMap<String, Job>()

    init {
        scope.launch {
            flow.collect { on ->
                if (on) devices.value.filter { !links.containsKey(it.id) }.forEach { connect(it.id) } else stopAll()
            }
        }
    }

    /** Follows the USB iPhones among [devices]; null drops them all. */
    fun attach(devices: List<ConnectedDevice>?) {
        val iphones = devices.orEmpty().filter { it.isPhysicalIos && it.isOnline }
        val ids = iphones.map { it.serial }.toSet()
        links.keys.filter { it !in ids }.forEach { links.remove(it)?.cancel() }
        val known = mutableDevices.value.associateBy { it.id }
        mutableDevices.value = iphones.map { known[it.serial]?.copy(name = it.displayName) ?: IphoneDevice(it.serial, it.displayName, TunnelState.NO_TUNNEL) }
        if (flow.value) iphones.filter { !links.containsKey(it.serial) }.forEach { connect(it.serial) }
    }

    /** Drops [id]'s link and starts it again, with the wait reset. */
    fun reconnect(id: String) {
        if (devices.value.any { it.id == id } && flow.value) connect(id)
    }

    // attach and the plugin switch may connect at once from two threads: one link an iPhone.
    @Synchronized
    private fun connect(id: String) {
        links.remove(id)?.cancel()
        links[id] = scope.launch {
            var attempt = 0
            while (currentCoroutineContext().isActive) {
                if (link(id)) attempt = 0
                delay(backoff.delayFor(attempt++))
            }
        }
    }

    @Synchronized
    private fun stopAll() {
        links.values.forEach { it.cancel() }
        links.clear()
        mutableDevices.update { list -> list.map { it.copy(state = TunnelState.NO_TUNNEL, detail = null) } }
    }

    /** One try: the tunnel, then the interceptor's calls until it closes. True when calls came in. */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun link(id: String): Boolean {
        val iproxy = ProcessRunner.resolveCommand("iproxy")
        if (!File(iproxy).isAbsolute) {
            setState(id, TunnelState.NO_TUNNEL, "iproxy (libimobiledevice) not found")
            return false
        }
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder(iproxy, "$port", "$DEVICE_PORT", "-u", id)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        val job = currentCoroutineContext()[Job]
        var received = false
        try {
            delay(300)
            if (!process.isAlive) {
                setState(id, TunnelState.NO_TUNNEL, "iproxy quit (${process.exitValue()})")
                return false
            }
            setState(id, TunnelState.WAITING, null)
            Socket("localhost", port).use { socket ->
                // A dropped link (Reconnect, plugin off, iPhone gone) closes the socket to end the read.
                val closer = job?.invokeOnCompletion(onCancelling = true) { socket.close() }
                try {
                    socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
                        if (!received) setState(id, TunnelState.CONNECTED, null)
                        received = true
                        sink.redact(line)?.let { sink.save(it) }
                    }
                } finally {
                    closer?.dispose()
                }
            }
        } catch (e: java.io.IOException) {
            if (job?.isActive != false) setState(id, TunnelState.WAITING, e.message)
        } finally {
            process.destroy()
        }
        if (received && job?.isActive != false) setState(id, TunnelState.WAITING, null)
        return received
    }

    private fun setState(id: String, state: TunnelState, detail: String?) {
        mutableDevices.update { list -> list.map { if (it.id == id) it.copy(state = state, detail = detail) else it } }
    }

    private companion object {
        /** The port the app's interceptor listens on, on the iPhone. */
        const val DEVICE_PORT = 27_100
    }
}
