package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.supervisedScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The device list's store: the devices adb, the emulator and (in dev builds) `xcrun simctl` and
 * `idevice_id` (USB iPhones) report, the picked device (kept for the next run), booting and shutting down emulators and simulators.
 */
object DeviceStore {
    private const val POLL_MS = 5_000L
    private const val LOG_MAX = 500
    private val file: File get() = File(AppPaths.dataDir, "selected-device")
    private var selectedSerial: String? = null
    private val scope = supervisedScope(Dispatchers.IO)
    private val state = MutableStateFlow(DeviceListState())
    private val listed = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val picked = MutableStateFlow<ConnectedDevice?>(null)
    private val busy = MutableStateFlow<Set<String>>(emptySet())
    private val log = MutableStateFlow<List<CommandRecord>>(emptyList())

    fun restore() {
        selectedSerial = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun state(): StateFlow<DeviceListState> = state.asStateFlow()

    /** The listed devices, as in [state]. */
    val devices: StateFlow<List<ConnectedDevice>> = listed.asStateFlow()

    /** The picked device while it is listed online or asking for something, as in [state]. */
    val selectedDevice: StateFlow<ConnectedDevice?> = picked.asStateFlow()

    /** The ids being booted or shut down, as in [state]. */
    val toggling: StateFlow<Set<String>> = busy.asStateFlow()

    /** Lists the devices now and again every few seconds while [scope] lives. */
    fun start(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                update()
                delay(POLL_MS)
            }
        }
    }

    fun refresh(): Job = scope.launch { update() }

    /** Picks [device] and remembers it for the next start. */
    fun select(device: ConnectedDevice) {
        selectedSerial = device.serial
        change { it.copy(selected = device) }
        runCatching { file.parentFile.mkdirs(); file.writeText(device.serial) }
            .onFailure { AppLogger.w("DeviceStore", "Couldn't keep the picked device", it) }
    }

    /** The commands run from the shell screen, oldest first. */
    fun commandLog(): StateFlow<List<CommandRecord>> = log.asStateFlow()

    /**
     * Runs [command] in this machine's shell (adb and xcrun as found on PATH), with the picked
     * Android device as adb's default (ANDROID_SERIAL), and logs it with what it printed.
     */
    fun execute(command: String): Job = scope.launch {
        val started = System.currentTimeMillis()
        val serial = state.value.selected?.takeIf { it.platform == DevicePlatform.ANDROID }?.serial
        val shell = if (System.getProperty("os.name").orEmpty().startsWith("Windows")) listOf("cmd", "/c", command)
        else listOf("sh", "-c", command)
        val record = runCatching {
            val process = ProcessBuilder(shell).redirectErrorStream(true)
                .apply { if (serial != null) environment()["ANDROID_SERIAL"] = serial }
                .start()
            val output = process.inputStream.bufferedReader().readText()
            CommandRecord(started, command, output, failed = process.waitFor() != 0)
        }.getOrElse { CommandRecord(started, command, it.message.orEmpty(), failed = true) }
        log.update { (it + record).takeLast(LOG_MAX) }
    }

    /** Picks no device. */
    fun clearSelection() {
        selectedSerial = null
        change { it.copy(selected = null) }
        runCatching { file.delete() }
    }

    fun clearLog() {
        log.value = emptyList()
    }

    fun bootEmulator(avd: String): Job = toggle(avd, "Couldn't start $avd") { DeviceTools.bootEmulator(avd) }

    fun shutdownEmulator(serial: String): Job =
        toggle(serial, "Couldn't shut down $serial") { DeviceTools.run("adb", "-s", serial, "emu", "kill") }

    fun bootSimulator(udid: String): Job =
        toggle(udid, "Couldn't boot the simulator") { DeviceTools.run("xcrun", "simctl", "boot", udid) }

    fun shutdownSimulator(udid: String): Job =
        toggle(udid, "Couldn't shut down the simulator") { DeviceTools.run("xcrun", "simctl", "shutdown", udid) }

    /**
     * Removes [packageName] from the Android device [serial] with what it leaves behind on shared
     * storage, then checks it is gone; [onDone] gets what was done or why it failed.
     */
    fun deepUninstall(serial: String, packageName: String, onDone: (Result<String>) -> Unit): Job = scope.launch {
        onDone(runCatching {
            val installed = packageLines(serial, packageName)
            if (installed) DeviceTools.run("adb", "-s", serial, "uninstall", packageName).getOrThrow()
            DeviceTools.run(
                "adb", "-s", serial, "shell", "rm", "-rf",
                *leftoverDirs.map { "$it/$packageName" }.toTypedArray(),
            ).getOrThrow()
            check(!packageLines(serial, packageName)) { "$packageName is still installed" }
            if (installed) "Uninstalled $packageName and its files" else "$packageName wasn't installed; its files are gone"
        })
    }

    private val leftoverDirs = listOf("/sdcard/Android/data", "/sdcard/Android/obb", "/sdcard/Android/media")

    /** Whether `pm list packages` names [packageName] exactly. */
    private suspend fun packageLines(serial: String, packageName: String): Boolean =
        DeviceTools.run("adb", "-s", serial, "shell", "pm", "list", "packages", packageName).getOrThrow()
            .lineSequence().any { it.trim() == "package:$packageName" }

    private fun toggle(id: String, failure: String, action: suspend () -> Result<*>): Job = scope.launch {
        change { it.copy(toggling = it.toggling + id) }
        try {
            action().onFailure { AppNotifications.error(failure, it.message) }
            update()
        } finally {
            change { it.copy(toggling = it.toggling - id) }
        }
    }

    private fun change(block: (DeviceListState) -> DeviceListState) {
        val next = state.updateAndGet(block)
        listed.value = next.devices
        picked.value = next.selected
        busy.value = next.toggling
    }

    /** Asks the tools again; USB iPhones and simulators only in dev builds, where iOS is offered. */
    private suspend fun update() {
        val adbFound = DeviceTools.isFound("adb")
        val android = if (adbFound) DeviceTools.androidDevices() else emptyList()
        val running = android.mapNotNull { it.avdName }.toSet()
        val avds = if (DeviceTools.isFound("emulator")) DeviceTools.avdNames() else emptyList()
        val stopped = avds.filter { it !in running }.map { avd ->
            ConnectedDevice(avd, avd.replace('_', ' '), DevicePlatform.ANDROID, isOnline = false, avdName = avd)
        }
        val includeSimulators = DebugBuild.isDebug()
        val simulators = if (includeSimulators && DeviceTools.isFound("xcrun")) DeviceTools.simulators() else null
        val iphones = if (includeSimulators) DeviceTools.usbIphones() else emptyList()
        val devices = android + stopped + iphones + simulators.orEmpty()
        val missing = buildSet {
            if (!adbFound) add(HostTool.ADB)
            if (includeSimulators && simulators == null) add(HostTool.XCODE)
        }
        change { current ->
            current.copy(
                devices = devices,
                selected = devices.firstOrNull { it.serial == selectedSerial && (it.isOnline || it.attentionHint != null) },
                missingTools = missing,
            )
        }
    }
}
