/*
 * Carries notifications app-wide over two shared flows, one for showing and one for dismissing.
 * Posting never suspends and reaches only collectors that are already subscribed.
 */
package ge.devtool.app.storage

import app.ui.plugins.Notification
import app.ui.plugins.ToastLevel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The app-wide notification bus: anything posts here, and the toast host shows it. */
object AppNotifications {
    /**
     * There is no replay, so anything posted before a collector subscribes is lost. The 64 extra
     * slots let tryEmit succeed while a collector lags; past that it returns false and the
     * notification is dropped.
     */
    private val mutableEvents = MutableSharedFlow<Notification>(extraBufferCapacity = 64)
    private val mutableDismissEvents = MutableSharedFlow<Notification>(extraBufferCapacity = 64)

    val events: SharedFlow<Notification> = mutableEvents.asSharedFlow()
    val dismissEvents: SharedFlow<Notification> = mutableDismissEvents.asSharedFlow()

    fun post(notification: Notification) {
        mutableEvents.tryEmit(notification)
    }

    fun show(notification: Notification) = post(notification)

    /** Takes every shown toast equal to [notification] away. */
    fun dismiss(notification: Notification) {
        mutableDismissEvents.tryEmit(notification)
    }

    /**
     * Each helper fixes the level; none of them posts INFO.
     */
    fun success(title: String, subtitle: String? = null) = post(Notification(title, subtitle, ToastLevel.SUCCESS))

    fun warn(title: String, subtitle: String? = null) = post(Notification(title, subtitle, ToastLevel.WARNING))

    fun error(title: String, subtitle: String? = null) = post(Notification(title, subtitle, ToastLevel.ERROR))
}
