package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/** A run made ready in the run dialog: what it takes in ([scenarios], kind to id) and the device it goes to. */
data class RunResult(
    val request: RunRequest,
    val runId: String?,
    val scenarios: List<Pair<String, String>>,
    val device: ConnectedDevice?,
) {
    companion object {
        fun create(request: RunRequest, runId: String?, scenarios: List<Pair<String, String>>, placeholderDevice: ConnectedDevice?): RunResult =
            RunResult(request, runId, scenarios, placeholderDevice)
    }
}
