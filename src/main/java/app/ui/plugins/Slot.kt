package app.ui.plugins

/** One step place of a scenario or chain: the [label] of what it runs and a [description]. */
data class Slot(val label: String, val description: String)
