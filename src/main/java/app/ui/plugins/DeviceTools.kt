package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Talks to this machine's device tools, each found on PATH: adb, the emulator, `xcrun simctl` and `idevice_id`. */
object DeviceTools {
    private const val BOOT_WAIT_MS = 180_000L

    fun isFound(tool: String): Boolean = File(ProcessRunner.resolveCommand(tool)).isAbsolute

    /** Runs a tool; a non-zero exit fails with what it printed. */
    suspend fun run(vararg command: String): Result<String> =
        ProcessRunner.run(command.toList()).mapCatching { out ->
            if (out.exitCode != 0) error(out.output.trim().ifEmpty { "${command.first()} exited with ${out.exitCode}" })
            out.output
        }

    /** The devices adb sees, emulators named by their AVD. */
    suspend fun androidDevices(): List<ConnectedDevice> {
        val listed = parseAdbDevices(run("adb", "devices", "-l").getOrElse { return emptyList() })
        return listed.map { device ->
            if (!device.isOnline || !device.serial.startsWith("emulator-")) return@map device
            val avd = run("adb", "-s", device.serial, "emu", "avd", "name").getOrNull()
                ?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            if (avd == null) device else device.copy(displayName = avd.replace('_', ' '), avdName = avd)
        }
    }

    /** The emulator's AVD names. */
    suspend fun avdNames(): List<String> =
        run("emulator", "-list-avds").getOrNull()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** The simulators, or null when `xcrun simctl` doesn't answer. */
    suspend fun simulators(): List<ConnectedDevice>? =
        run("xcrun", "simctl", "list", "devices", "--json").getOrNull()?.let { runCatching { parseSimulators(it) }.getOrNull() }

    /** The iPhones attached by USB (libimobiledevice's `idevice_id`), each under the name it gives itself. */
    suspend fun usbIphones(): List<ConnectedDevice> =
        run("idevice_id", "-l").getOrNull()?.lines()?.map { it.trim().substringBefore(' ') }?.filter { it.isNotEmpty() }.orEmpty()
            .map { udid ->
                val name = run("idevice_id", udid).getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                ConnectedDevice(udid, name ?: udid, DevicePlatform.IOS, isPhysicalIos = true)
            }

    /**
     * Starts the emulator for [avd] and waits until adb lists it online; fails with the emulator's
     * words when it quits first.
     */
    suspend fun bootEmulator(avd: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val log = File.createTempFile("emulator-", ".log").apply { deleteOnExit() }
            val process = ProcessBuilder(ProcessRunner.resolveCommand("emulator"), "-avd", avd)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start()
            val deadline = System.currentTimeMillis() + BOOT_WAIT_MS
            while (true) {
                if (androidDevices().any { it.avdName == avd && it.isOnline }) return@runCatching
                if (!process.isAlive) error(log.readText().trim().ifEmpty { "The emulator quit (${process.exitValue()})" })
                if (System.currentTimeMillis() > deadline) error("$avd didn't come online in ${BOOT_WAIT_MS / 1000} s")
                delay(500)
            }
        }
    }

    /** Reads `adb devices -l`: one device a line, `SERIAL STATE key:value...`. */
    fun parseAdbDevices(text: String): List<ConnectedDevice> =
        text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("List of devices") && !it.startsWith("*") }
            .mapNotNull { line ->
                val words = line.split(Regex("\\s+"))
                if (words.size < 2) return@mapNotNull null
                val serial = words[0]
                // "no permissions (...)" is the one state of two words.
                val state = if (words[1] == "no" && words.getOrNull(2) == "permissions") "no permissions" else words[1]
                val model = words.firstOrNull { it.startsWith("model:") }?.removePrefix("model:")?.replace('_', ' ')
                ConnectedDevice(
                    serial = serial,
                    displayName = model ?: serial,
                    platform = DevicePlatform.ANDROID,
                    isOnline = state == "device",
                    attentionHint = when (state) {
                        "device" -> null
                        "unauthorized" -> "Unlock the phone and allow USB debugging, then refresh."
                        "offline" -> "Not answering. Reconnect the cable or restart adb."
                        "no permissions" -> "adb may not open it. Check the USB (udev) rules, then reconnect."
                        else -> "adb reports it as $state."
                    },
                )
            }
            .toList()

    /** Reads `xcrun simctl list devices --json`: the available simulators, online when booted. */
    fun parseSimulators(json: String): List<ConnectedDevice> {
        val runtimes = Json.parseToJsonElement(json).jsonObject["devices"]?.jsonObject ?: return emptyList()
        return runtimes.values.flatMap { list ->
            list.jsonArray.map { it.jsonObject }
                .filter { it.text("isAvailable") != "false" }
                .map { sim: JsonObject ->
                    ConnectedDevice(
                        serial = sim.text("udid").orEmpty(),
                        displayName = sim.text("name").orEmpty(),
                        platform = DevicePlatform.IOS,
                        isOnline = sim.text("state") == "Booted",
                    )
                }
        }
    }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content
}
