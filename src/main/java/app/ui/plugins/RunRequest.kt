package app.ui.plugins

/** What the run dialog was opened for: the project ([suiteName]), the parameter profile, the picked items and what to run. */
data class RunRequest(
    val suiteName: String?,
    val environment: String?,
    val selectedScenarios: Set<String>,
    val filters: List<FilterOption>,
)
