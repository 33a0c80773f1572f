package app.ui.plugins

/** A menu item's enabled state and its click action. */
class MenuEntry(val isEnabled: Boolean, val onClick: () -> Unit)
