package ge.devtool.app.storage

import java.time.LocalTime

/** The app's log: one line a message on standard error, with its level and tag. */
object AppLogger {
    fun i(tag: String, message: String) = log("I", tag, message, null)

    fun w(tag: String, message: String, error: Throwable? = null) = log("W", tag, message, error)

    fun e(tag: String, message: String, error: Throwable? = null) = log("E", tag, message, error)

    private fun log(level: String, tag: String, message: String, error: Throwable?) {
        System.err.println("${LocalTime.now()} $level/$tag: $message" + (error?.let { " ($it)" } ?: ""))
    }
}
