package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Crash reports: the switch on the Privacy page (kept in the settings under `crashReports`).
 *
 * STAND-IN: nothing is sent and there is no network. Where the product would send a report to
 * Sentry, this only logs that a report was made.
 */
object CrashReportSettings {
    private const val VARIABLE = "DEVSCENARIO_CRASH_REPORTS"
    private const val KEY = "crashReports"
    private val mutableState = MutableStateFlow(SettingsStore.get(KEY, CrashReportState.serializer()) ?: CrashReportState())

    val state: StateFlow<CrashReportState> = mutableState.asStateFlow()

    /** Dev builds have no crash-report address. */
    val isAvailable: Boolean get() = !AppFlavor.isDev()

    val remoteConfig: RemoteConfig get() = RemoteFlags.configFor(VARIABLE)

    fun setEnabled(enabled: Boolean) {
        mutableState.value = CrashReportState(enabled)
        SettingsStore.set(KEY, CrashReportState.serializer(), state.value)
    }

    /** Reports [error] when the switch is on. */
    fun report(error: Throwable) {
        if (!isAvailable || !remoteConfig.resolve(state.value.enabled)) return
        AppLogger.i("CrashReports", "Stand-in: crash report for ${error::class.simpleName} not sent (no network)")
    }
}
