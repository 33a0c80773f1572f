package app.ui.plugins

/** A toast's button: [action] runs, then the toast goes. */
class NotificationAction(val label: String, val action: () -> Unit)
