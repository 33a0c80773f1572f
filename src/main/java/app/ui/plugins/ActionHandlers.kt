package app.ui.plugins

/** The Home screen's recent scenarios and chains, and what a tap ([onTap], also [onLogTap]) and a hold ([onHold]) on one does. */
data class ActionHandlers(
    val items: List<DeviceItem>,
    val onTap: (DeviceItem) -> Unit,
    val onHold: (DeviceItem) -> Unit,
    val onLogTap: (DeviceItem) -> Unit,
)
