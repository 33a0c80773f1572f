package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/**
 * What [DeviceStore] knows: the devices (online ones, attached ones that need attention, and the
 * emulators and simulators that can be booted), the picked one, the ids being booted or shut down
 * and the device tools this machine lacks.
 */
data class DeviceListState(
    val devices: List<ConnectedDevice> = emptyList(),
    val selected: ConnectedDevice? = null,
    val toggling: Set<String> = emptySet(),
    val missingTools: Set<HostTool> = emptySet(),
) {
    /** The picked device while it is online or asks for something ([ConnectedDevice.attentionHint]). */
    fun device(): ConnectedDevice? = selected

    fun hasDevices(): Boolean = devices.any { it.isOnline }
}
