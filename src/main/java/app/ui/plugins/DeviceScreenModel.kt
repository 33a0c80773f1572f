package app.ui.plugins

/** The Home screen's header and cards: devices [online] of [total], a line per device, the detail index of each item, the run and failure cards. */
data class DeviceScreenModel(
    val online: Int,
    val total: Int,
    val lines: List<String>,
    val viewState: Map<String, Int>,
    val reports: List<FailureCard>,
)
