package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** The second line under a device's name, and what a device row offers (boot or shut down). */
object DeviceSubtitles {
    /** The row action for each device: emulators and simulators boot and shut down. */
    class Style(
        private val toggling: Set<String>,
        private val onBootSimulator: (String) -> Unit,
        private val onShutdownSimulator: (String) -> Unit,
        private val onBootEmulator: (String) -> Unit,
        private val onShutdownEmulator: (String) -> Unit,
    ) {
        /** A boot or shut-down is running for [device]. */
        fun isBusy(device: ConnectedDevice): Boolean =
            device.serial in toggling || device.avdName?.let { it in toggling } == true

        /** "Boot" or "Shut down", or null for a phone, which has no such action. */
        fun actionLabel(device: ConnectedDevice): String? = when {
            !isVirtual(device) -> null
            device.isOnline -> "Shut down"
            else -> "Boot"
        }

        fun act(device: ConnectedDevice) {
            when (device.platform) {
                DevicePlatform.IOS ->
                    if (device.isOnline) onShutdownSimulator(device.serial) else onBootSimulator(device.serial)
                // An emulator boots by its AVD name and shuts down by its serial.
                DevicePlatform.ANDROID ->
                    if (device.isOnline) onShutdownEmulator(device.serial) else device.avdName?.let(onBootEmulator)
            }
        }
    }

    fun styleFor(
        togglingSimulators: Set<String>,
        onBootSimulator: (String) -> Unit,
        onShutdownSimulator: (String) -> Unit,
        onBootEmulator: (String) -> Unit,
        onShutdownEmulator: (String) -> Unit,
    ): Style = Style(togglingSimulators, onBootSimulator, onShutdownSimulator, onBootEmulator, onShutdownEmulator)

    fun subtitle(device: ConnectedDevice): String = when {
        device.platform == DevicePlatform.ANDROID && device.avdName != null ->
            if (device.isOnline) "Emulator · ${device.serial}" else "Emulator · not running"
        device.platform == DevicePlatform.ANDROID -> "Android · ${device.serial}"
        device.isPhysicalIos -> "iPhone · ${device.serial}"
        device.isOnline -> "Simulator · booted"
        else -> "Simulator · shut down"
    }

    private fun isVirtual(device: ConnectedDevice): Boolean = when (device.platform) {
        DevicePlatform.ANDROID -> device.avdName != null
        DevicePlatform.IOS -> !device.isPhysicalIos
    }
}
