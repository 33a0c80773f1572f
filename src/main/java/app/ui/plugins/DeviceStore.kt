package app.ui.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File

/** The device list's store; at start it restores the device picked at the last run. */
object DeviceStore {
    private val file: File get() = File(AppPaths.dataDir, "selected-device")
    private var selectedSerial: String? = null

    fun restore() {
        selectedSerial = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
