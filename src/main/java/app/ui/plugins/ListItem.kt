package app.ui.plugins

/** One row of a list panel: its [id], the [label] shown, a [detail] line, and whether it is [selected]. */
data class ListItem(val id: String, val label: String, val detail: String, val selected: Boolean = false)
