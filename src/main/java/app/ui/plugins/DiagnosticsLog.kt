package app.ui.plugins

import ge.devtool.app.storage.AppLogger

/** Logs every uncaught error and hands it to the crash reports. */
object DiagnosticsLog {
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            AppLogger.e("Diagnostics", "Uncaught error on ${thread.name}", error)
            runCatching { CrashReportSettings.report(error) }
            previous?.uncaughtException(thread, error)
        }
    }
}
