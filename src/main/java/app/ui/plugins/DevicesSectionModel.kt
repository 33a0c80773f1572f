package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/** Read-only state the section needs to render. */
data class DevicesSectionModel(
    val devices: List<ConnectedDevice>,
    val selectedDevice: ConnectedDevice?,
    val togglingSimulators: Set<String>,
    val logEntries: List<CommandRecord>,
    val activeAndroidPackage: String,
    val activeIosBundleId: String,
)
