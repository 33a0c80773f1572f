package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/**
 * A run waiting to be reported: the scenarios and chains it takes ([refs], kind to id), the
 * devices it runs on, whether the report is for one device or several, the time ranges it
 * compares, and from a run preset: whether the first failure stops it and each item's time limit.
 */
data class PendingReport(
    val refs: List<Pair<String, String>>,
    val targets: List<ConnectedDevice>,
    val kind: ReportKind = ReportKind.SINGLE,
    val range: Pair<String, String>? = null,
    val previousRange: Pair<String, String>? = null,
    val stopOnFailure: Boolean = false,
    val timeoutSeconds: Int? = null,
)
