package app.ui.plugins

/** A preset as the presets list shows it: its name and what it is for. */
data class LinkItem(val name: String, val description: String?)
