package app.ui.plugins

/** A menu item's enabled state and its click action. */
private class MenuEntry(val isEnabled: Boolean, val onClick: () -> Unit)
