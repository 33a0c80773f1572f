package app.ui.plugins

/** One editor tab: the flow's [id], the [label] shown, and whether it is the [active] one. */
data class TabItem(val id: String, val label: String, val active: Boolean)
