/*
 * Pairs a Notification with a Long id; data-class equality and hashing use both fields.
 */
package app.ui.plugins

internal data class ToastEntry(val id: Long, val notification: Notification)
