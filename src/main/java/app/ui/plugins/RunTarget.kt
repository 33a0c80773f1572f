package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/** The devices a run can go to. */
data class RunTarget(val devices: List<ConnectedDevice>)
