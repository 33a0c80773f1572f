package app.ui.plugins

/** A scenario or chain the user acted on, as the recent list keeps it. */
data class FlowInfo(val kind: EntryKind, val id: String)
