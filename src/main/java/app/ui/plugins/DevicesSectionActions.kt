package app.ui.plugins

/** Action callbacks for the devices section. */
data class DevicesSectionActions(
    val onBootSimulator: (String) -> Unit,
    val onShutdownSimulator: (String) -> Unit,
    val onBootEmulator: (String) -> Unit,
    val onShutdownEmulator: (String) -> Unit,
    val onRefreshDevices: () -> Unit,
    val onExecuteCommand: (String) -> Unit,
    val onClearLogs: () -> Unit,
)
