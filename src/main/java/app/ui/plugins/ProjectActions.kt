package app.ui.plugins

import ge.devtool.app.storage.AppNotifications

/** Builds the [ProjectActionsFeature] callbacks on top of [store]. */
fun createActions(store: AppStore): ProjectActionsFeature =
    ProjectActionsFeature(
        moveFolders = { units, folders, fromX, unitLabel, folderLabel ->
            moveFolders(store, units, folders, fromX, unitLabel, folderLabel)
        },
        moveScenarios = { names, fromX, unitLabel, scenarioLabel ->
            moveScenarios(store, names, fromX, unitLabel, scenarioLabel)
        },
        moveChains = { names, fromX, toX -> moveChains(store, names, fromX, toX) },
    )

/** "3 units" / "1 unit" — the count the toast leads with. */
internal fun pluralize(
    count: Int,
    noun: String,
) = if (count == 1) noun else "$count ${noun}s"

/** "3 units", "2 folders", or "5 items" when both are present. */
internal fun pluralize2(
    units: Int,
    folders: Int,
    unitLabel: String,
    folderLabel: String,
): String =
    when {
        // With no folders the unit wording wins, so zero of both reads "0 units", and a count of 1
        // gives the bare noun.
        folders == 0 -> pluralize(units, unitLabel)
        units == 0 -> pluralize(folders, folderLabel)
        else -> "${units + folders} items"
    }

/** Hands [back] to the store under an undo label and, for a move, offers Undo. */
private fun notifyMoved(
    store: AppStore,
    subject: String,
    fromX: Boolean,
    back: () -> Unit,
) {
    // A null entry from the store means no notification at all.
    val entry =
        store.runUndoable(
            if (fromX) "Moved $subject back" else "Removed the pasted $subject",
            back,
        ) ?: return
    // Pastes get no toast, and only a move offers Undo.
    if (!fromX) return
    AppNotifications.show(
        Notification(
            title = "Moved $subject",
            action =
                NotificationAction("Undo") {
                    // Undo targets the entry captured for this move.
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
    fromX: Boolean,
    unitLabel: String,
    folderLabel: String?,
): String? {
    // Written by apply(). It stays false, and the result stays null, unless the store has run
    // apply() before the return reads it.
    var cycled = false

    fun apply() {
        val kept =
            folders.filter {
                when {
                    // kept collects the folders the store refused, shown by a false move or a null
                    // paste.
                    fromX -> !store.moveFolder(it, unitLabel, folderLabel)
                    else -> store.pasteFolder(it, unitLabel, folderLabel) == null
                }
            }
        cycled = kept.isNotEmpty()
        // Folders are handled first, so an empty unit list still moves them.
        if (units.isEmpty()) return
        if (fromX) store.moveUnits(units, unitLabel, folderLabel) else store.pasteUnits(units, unitLabel, folderLabel)
    }
    // The subject counts every requested item, including any the store refuses.
    notifyMoved(store, pluralize2(units.size, folders.size, "unit", "folder"), fromX) { apply() }
    if (fromX) {
        MoveWarnings.warnNotMoved(
            "unit",
            "folder",
            MoveWarnings.filterMovableNames(store.units.value, units, { unitLabel }, folderLabel),
        )
    }

    // cycled is set by the move action above.
    return if (cycled) "A folder can't go into itself or a folder inside it." else null
}

private fun moveScenarios(
    store: AppStore,
    names: List<String>,
    fromX: Boolean,
    unitLabel: String,
    scenarioLabel: String?,
) {
    fun apply() {
        if (fromX) {
            store.moveScenarios(names, unitLabel, scenarioLabel)
        } else {
            store.pasteScenarios(names, unitLabel, scenarioLabel)
        }
    }
    notifyMoved(store, pluralize(names.size, "scenario"), fromX) { apply() }
    if (fromX) {
        MoveWarnings.warnNotMoved(
            "scenario",
            "folder",
            MoveWarnings.filterMovableScenarioNames(
                store.scenarios.value,
                names,
                { unitLabel },
                scenarioLabel,
            ),
        )
    }
}

private fun moveChains(
    store: AppStore,
    names: List<String>,
    fromX: Boolean,
    toX: String,
) {
    fun apply() {
        if (fromX) store.moveChains(names, toX) else store.pasteChains(names, toX)
    }
    notifyMoved(store, pluralize(names.size, "chain"), fromX) { apply() }
    if (fromX) {
        MoveWarnings.warnNotMoved(
            "chain",
            "module",
            MoveWarnings.filterMovableChainNames(store.chains.value, names, toX),
        )
    }
}

/** Runs the undo and shows its result. */
private fun showUndoResult(
    store: AppStore,
    entry: UndoEntry,
) {
    // A null undo result shows nothing.
    store.undo(entry)?.let { AppNotifications.success(it) }
}
