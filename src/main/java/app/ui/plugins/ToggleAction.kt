package app.ui.plugins

/** Enable state + click handler for a toggle item. */
internal class ToggleAction(val enabled: Boolean, val onClick: () -> Unit)
