package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/** The presets panel: the presets, the scenarios and chains they can take in, the online devices, the picked one. */
data class PresetPanelState(
    val presets: List<PresetSummary>,
    val presetRows: List<PresetEntry>,
    val devices: List<ConnectedDevice>,
    val selectedSerial: String?,
)
