package app.ui.plugins

/** One change [AppStore.undo] can take back; [label] is what the undo toast says. */
class UndoEntry internal constructor(val label: String, internal val snapshot: AppStore.ProjectSnapshot)
