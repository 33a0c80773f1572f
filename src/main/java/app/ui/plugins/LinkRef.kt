package app.ui.plugins

/** The step a running flow is at, by its slot's [id] and [label]. */
data class LinkRef(val id: String, val label: String)
