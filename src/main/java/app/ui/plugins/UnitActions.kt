package app.ui.plugins

/** Flow-level actions: create a flow (returns its id), edit or clear a project field, move flows into a folder. */
data class UnitActions(
    val invoke: (String, String?, String?) -> String,
    val editField: (String, String) -> Unit,
    val clearField: (String) -> Unit,
    val replaceUnits: (List<String>, String?) -> Unit,
)
