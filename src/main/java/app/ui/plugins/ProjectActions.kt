/*
 * Builds the move and paste callbacks for units, folders, scenarios and chains on an AppStore.
 * Each move function wraps its store calls in a local apply and passes it to notifyMoved.
 * notifyMoved gives apply to runUndoable under a label naming the reverse step and, for a cut,
 * shows a toast with Undo. Afterwards, cuts report clashing names through MoveWarnings.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppNotifications

/** Builds the [ProjectActionsFeature] callbacks on top of [store]. */
fun createActions(store: AppStore): ProjectActionsFeature =
    ProjectActionsFeature(
        moveFolders = { units, folders, cut, module, folder ->
            moveFolders(store, units, folders, cut, module, folder)
        },
        moveScenarios = { names, cut, module, folder ->
            moveScenarios(store, names, cut, module, folder)
        },
        moveChains = { names, cut, module -> moveChains(store, names, cut, module) },
    )

/** "3 units" / "1 unit" — the count the toast leads with. */
internal fun pluralize(
    count: Int,
    noun: String,
) = if (count == 1) noun else "$count ${noun}s"

/** "3 units", "2 folders", or "5 items" when both are present. */
internal fun pluralizeUnitsAndFolders(
    units: Int,
    folders: Int,
    unitLabel: String,
    folderLabel: String,
): String =
    when {
        // folders is checked first, so (3, 0) gives "3 units", (0, 2) "2 folders", (2, 3) "5
        // items" and (0, 0) "0 units". A count of 1 yields the bare noun, e.g. "unit".
        folders == 0 -> pluralize(units, unitLabel)
        units == 0 -> pluralize(folders, folderLabel)
        else -> "${units + folders} items"
    }

/** Hands [back] to the store under an undo label and, for a move, offers Undo. */
private fun notifyMoved(
    store: AppStore,
    subject: String,
    cut: Boolean,
    back: () -> Unit,
) {
    // A null entry from runUndoable ends here, with no toast for a cut or a paste.
    val entry =
        store.runUndoable(
            if (cut) "Moved $subject back" else "Removed the pasted $subject",
            back,
        ) ?: return
    // A paste keeps its undo entry but shows no toast.
    if (!cut) return
    AppNotifications.show(
        Notification(
            title = "Moved $subject",
            action =
                NotificationAction("Undo") {
                    // Undo targets this entry rather than whatever the store would undo next.
                    showUndoResult(store, entry)
                },
        ),
    )
}

/** Moves or pastes [units] and [folders]; returns an error message when a folder was left out. */
private fun moveFolders(
    store: AppStore,
    units: List<String>,
    folders: List<String>,
    cut: Boolean,
    module: String,
    folder: String?,
): String? {
    // Written inside apply and read after notifyMoved returns, so the message reflects apply only
    // if the store has run it by then.
    var cycled = false

    fun apply() {
        // Keeps the folders the store refused. For a cut, these are the ones moveFolder returned
        // false for; for a paste, the ones pasteFolder returned null for. E.g. folders [a, b] with
        // b refused gives kept [b] and cycled true.
        val kept =
            folders.filter {
                when {
                    cut -> !store.moveFolder(it, module, folder)
                    else -> store.pasteFolder(it, module, folder) == null
                }
            }
        // Assigned, not accumulated, so each run of apply sets cycled afresh, and units are still
        // moved after a refusal.
        cycled = kept.isNotEmpty()
        if (units.isEmpty()) return
        if (cut) store.moveUnits(units, module, folder) else store.pasteUnits(units, module, folder)
    }
    // The subject counts every requested unit and folder, including any the store refused.
    notifyMoved(store, pluralizeUnitsAndFolders(units.size, folders.size, "unit", "folder"), cut) { apply() }
    if (cut) {
        // Clashes are computed from the store's units as read after notifyMoved, passing a lambda
        // that always returns module.
        MoveWarnings.warnNotMoved(
            "unit",
            "folder",
            MoveWarnings.conflictingNames(store.units.value, units, { module }, folder),
        )
    }

    // cycled is set by the move action above.
    return if (cycled) "A folder can't go into itself or a folder inside it." else null
}

/**
 * Same flow as moveFolders without a refusal check, so nothing is returned.
 */
private fun moveScenarios(
    store: AppStore,
    names: List<String>,
    cut: Boolean,
    module: String,
    folder: String?,
) {
    fun apply() {
        if (cut) {
            store.moveScenarios(names, module, folder)
        } else {
            store.pasteScenarios(names, module, folder)
        }
    }
    notifyMoved(store, pluralize(names.size, "scenario"), cut) { apply() }
    if (cut) {
        MoveWarnings.warnNotMoved(
            "scenario",
            "folder",
            MoveWarnings.conflictingScenarioNames(
                store.scenarios.value,
                names,
                { module },
                folder,
            ),
        )
    }
}

/**
 * Chains take a module but no folder, so clashes are reported against the module.
 */
private fun moveChains(
    store: AppStore,
    names: List<String>,
    cut: Boolean,
    module: String,
) {
    fun apply() {
        if (cut) store.moveChains(names, module) else store.pasteChains(names, module)
    }
    notifyMoved(store, pluralize(names.size, "chain"), cut) { apply() }
    if (cut) {
        MoveWarnings.warnNotMoved(
            "chain",
            "module",
            MoveWarnings.conflictingChainNames(store.chains.value, names, module),
        )
    }
}

/** Runs the undo and shows its result. */
private fun showUndoResult(
    store: AppStore,
    entry: UndoEntry,
) {
    // Only a non-null message from undo is shown.
    store.undo(entry)?.let { AppNotifications.success(it) }
}
