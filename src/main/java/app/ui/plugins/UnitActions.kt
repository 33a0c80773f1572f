package app.ui.plugins

/** Flow-level actions: create a flow (returns its id), edit or clear a project field, move scenarios into a folder. */
data class UnitActions(
    val createUnit: (String, String?, String?) -> String,
    val editField: (String, String) -> Unit,
    val clearField: (String) -> Unit,
    val moveScenarios: (List<String>, String?) -> Unit,
)
