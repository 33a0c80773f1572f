package app.ui.plugins

/** Whether a report covers one device or several. */
enum class ReportKind { SINGLE, MULTI }
