package app.ui.plugins

/** The actions the menu bar sends through [ActionDispatcher]; [dispatchAction] carries each out. */
enum class ActionId {
    /** View > Command Palette. */
    OPEN_DIALOG,
    NEW_FLOW,
    /** File > Close Tab. */
    SYNC_SELECTION,
    /** View > Toggle Inspector. */
    TOGGLE_EXPANDED,
    /** View > Toggle Commands Panel. */
    TOGGLE_VISIBLE,
    /** View > Toggle Run Console. */
    TOGGLE_PANEL,
    /** File > Settings. */
    OPEN_APPEARANCE,
    /** Help > Keyboard Shortcuts. */
    OPEN_SHORTCUTS,
    /** View > Switch Navigation Side. */
    RESET_APPEARANCE,
    /** View > Home. */
    GO_HOME,
    /** View > Flows. */
    GO_FLOWS,
    /** Code > Reformat File. */
    RECORD_TIMESTAMP,
    /** View > Split Editor. */
    RESET_AND_RUN,
}
