package app.ui.plugins

/** One row of a history dialog: its [id], when ([time]) and what it says. */
data class HistoryListItem(val id: String, val time: String, val label: String)
