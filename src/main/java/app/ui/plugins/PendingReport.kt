package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice

/**
 * A run waiting to be reported: the scenarios and chains it takes ([refs], kind to id), the
 * devices it runs on, whether the report is for one device or several, and the time ranges it
 * compares.
 */
data class PendingReport(
    val refs: List<Pair<String, String>>,
    val targets: List<ConnectedDevice>,
    val kind: ReportKind = ReportKind.SINGLE,
    val range: Pair<String, String>? = null,
    val previousRange: Pair<String, String>? = null,
)
