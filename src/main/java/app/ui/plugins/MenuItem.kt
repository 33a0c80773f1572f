package app.ui.plugins

/** One command palette entry: its label, the shortcut shown beside it, and what it does. */
class MenuItem(val label: String, val shortcut: String? = null, val action: () -> Unit)
