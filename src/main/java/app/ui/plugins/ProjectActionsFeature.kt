package app.ui.plugins

/**
 * Move and paste in the project tree, with their Undo toasts and name-clash warnings
 * ([createActions]). `cut` is true for a move and false for a paste.
 */
data class ProjectActionsFeature(
    val moveFolders: (units: List<String>, folders: List<String>, cut: Boolean, module: String, folder: String?) -> String?,
    val moveScenarios: (names: List<String>, cut: Boolean, module: String, folder: String?) -> Unit,
    val moveChains: (names: List<String>, cut: Boolean, module: String) -> Unit,
)
