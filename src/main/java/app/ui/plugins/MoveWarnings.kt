package app.ui.plugins

import ge.devtool.app.storage.AppNotifications

/**
 * User-visible warnings when moves or renames are skipped.
 */
object MoveWarnings {
    /**
     * Of the files in [movedIds], those whose effective name from [nameAt] would collide at [toParent];
     * returns their display names.
     */
    fun conflictingNames(
        files: List<FileSnapshot>,
        movedIds: Collection<String>,
        nameAt: (FileSnapshot) -> String,
        toParent: String?,
    ): List<String> =
        files
            .filter { it.id in movedIds }
            .filter { f ->
                val n = nameAt(f)
                // A file keeping both its name and its parent is not really moving, so it never
                // counts as a conflict.
                if (f.name == n && f.parentPath == toParent) {
                    false
                } else {
                    // Any non-null conflict at the target parent puts the file in the result.
                    NameValidator.findNameConflict(files, n, toParent, f.displayName, f.id) != null
                }
            }
            .map { it.displayName }

    /** Same for scenario presets: the display names of those in [movedIds] that would collide at [toParent]. */
    fun conflictingScenarioNames(
        files: List<ScenarioPreset>,
        movedIds: Collection<String>,
        nameAt: (ScenarioPreset) -> String,
        toParent: String?,
    ): List<String> =
        files
            .filter { it.id in movedIds }
            .filter { p ->
                val n = nameAt(p)
                // Same rule as for files: an unchanged name and parent is never a conflict.
                if (p.name == n && p.parentPath == toParent) {
                    false
                } else {
                    NameValidator.findScenarioConflict(files, n, toParent, p.displayName, p.id) != null
                }
            }
            .map { it.displayName }

    /**
     * Names of the chains in [movedIds] that are not already under [toParent] and would collide there.
     */
    fun conflictingChainNames(
        files: List<ChainPreset>,
        movedIds: Collection<String>,
        toParent: String,
    ): List<String> =
        files
            .filter { it.id in movedIds }
            .filter { f ->
                if (f.parentPath == toParent) return@filter false
                // Chains keep their own name, so only that name is checked under the new parent.
                NameValidator.findChainConflict(files, toParent, f.name, f.id) != null
            }
            .map { it.name }

    fun notifyNotRenamed(reason: String) {
        AppNotifications.warn("Not renamed. $reason")
    }

    /** @return a warning string, or null if nothing needed. */
    fun conflictMessage(kind: String, context: String, names: List<String>): String? {
        // No names means no warning. warnNotMoved then shows nothing.
        if (names.isEmpty()) return null
        if (names.size == 1) {
            return "Not moved: the $context already has a $kind named ${names.single()}."
        }
        // At most three names are shown. With five names the text reads "a, b, c and 2 more". With
        // three or fewer there is no tail.
        val head = names.take(3).joinToString()
        val more = names.size - 3
        val tail = if (more > 0) " and $more more" else ""
        // The plural is formed by appending "s" to kind.
        return "Not moved: the $context already has ${kind}s named $head$tail."
    }

    fun warnNotMoved(kind: String, context: String, names: List<String>) {
        conflictMessage(kind, context, names)?.let { AppNotifications.warn(it) }
    }
}
