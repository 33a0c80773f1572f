package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Usage statistics: the switch on the Privacy page (kept in the settings under `analytics`)
 * and the queue of events.
 *
 * STAND-IN: nothing is sent and there is no network. Where the product would send the queue to
 * PostHog, this only logs how many events it would have sent.
 */
object Analytics {
    private const val VARIABLE = "DEVSCENARIO_ANALYTICS"
    private const val BATCH = 50
    private const val KEY = "analytics"
    private val mutableState = MutableStateFlow(SettingsStore.get(KEY, AnalyticsState.serializer()) ?: AnalyticsState())
    private val pending = mutableListOf<Map<String, Any?>>()

    val state: StateFlow<AnalyticsState> = mutableState.asStateFlow()

    /** Dev builds don't send usage statistics. */
    val isAvailable: Boolean get() = !AppFlavor.isDev()

    val remoteConfig: RemoteConfig get() = RemoteFlags.configFor(VARIABLE)

    private val sending: Boolean get() = isAvailable && remoteConfig.resolve(state.value.enabled)

    fun initialize() {
        AppLogger.i("Analytics", if (sending) "Usage statistics on" else "Usage statistics off")
    }

    fun setEnabled(enabled: Boolean) {
        mutableState.value = AnalyticsState(enabled)
        // Turning it off drops what wasn't sent.
        if (!enabled) synchronized(pending) { pending.clear() }
        SettingsStore.set(KEY, AnalyticsState.serializer(), state.value)
    }

    fun track(event: String) = track(event, emptyMap())

    fun track(action: MenuAction) = track("menu_" + action.name.lowercase())

    fun track(event: String, properties: Map<String, Any?>) {
        if (!sending) return
        val full = synchronized(pending) {
            pending += properties + DeviceMetadata.properties() + ("event" to event)
            pending.size >= BATCH
        }
        if (full) flush()
    }

    fun shutdown() = flush()

    private fun flush() {
        val count = synchronized(pending) { pending.size.also { pending.clear() } }
        if (count > 0 && sending) {
            AppLogger.i("Analytics", "Stand-in: $count event(s) for install ${DeviceMetadata.installId} not sent (no network)")
        }
    }
}
