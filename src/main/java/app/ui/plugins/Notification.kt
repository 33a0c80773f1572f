package app.ui.plugins

/** One toast: a persistent one stays until it is dismissed or its action runs. */
data class Notification(
    val title: String,
    val subtitle: String? = null,
    val level: ToastLevel = ToastLevel.INFO,
    val persistent: Boolean = false,
    val action: NotificationAction? = null,
)
