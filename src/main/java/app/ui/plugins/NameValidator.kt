package app.ui.plugins

/**
 * Name clashes in the project tree: two items under one parent may share neither a name nor a
 * display name (case aside, as the file systems of macOS and Windows see it). Each check skips
 * the item [id] itself and returns the item in the way, or null.
 */
object NameValidator {
    fun findNameConflict(
        files: List<FileSnapshot>,
        name: String,
        parent: String?,
        displayName: String,
        id: String,
    ): FileSnapshot? = files.firstOrNull {
        it.id != id && it.parentPath == parent && (same(it.name, name) || same(it.displayName, displayName))
    }

    fun findScenarioConflict(
        files: List<ScenarioPreset>,
        name: String,
        parent: String?,
        displayName: String,
        id: String,
    ): ScenarioPreset? = files.firstOrNull {
        it.id != id && it.parentPath == parent && (same(it.name, name) || same(it.displayName, displayName))
    }

    fun findChainConflict(files: List<ChainPreset>, parent: String, name: String, id: String): ChainPreset? =
        files.firstOrNull { it.id != id && it.parentPath == parent && same(it.name, name) }

    private fun same(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)
}
