package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/** What a run goes to: the devices it can run on, or the pipeline (scenario) or chain to run, by id. */
sealed class RunTarget {
    data class Devices(val devices: List<ConnectedDevice>) : RunTarget()

    data class Pipeline(val id: String) : RunTarget()

    data class Chain(val id: String) : RunTarget()
}
