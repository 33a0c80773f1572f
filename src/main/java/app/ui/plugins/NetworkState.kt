/*
 * Turns the registry's "network" source into a StateFlow that starts from the registry's current
 * value, then builds a repository on that flow. Both are created lazily and share one IO scope, so
 * the first read of repository also creates the network flow.
 */
package app.ui.plugins

import ge.devtool.app.storage.supervisedScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Shared network-availability state, and the [NetworkRepository] built on top of it.
 */
object NetworkState {
    private val scope = supervisedScope(Dispatchers.IO)

    private val networkStateLazy = lazy {
        // Eagerly starts collecting at once in the shared scope, without waiting for subscribers.
        FlowFactory.sourceFlow(PluginRegistry, "network")
            .stateIn(scope, SharingStarted.Eagerly, PluginRegistry.currentValue("network"))
    }

    val networkState: StateFlow<Boolean> by networkStateLazy

    private val repositoryLazy = lazy {
        NetworkRepository(
            scope = scope,
            sink = NoPersistence,
            backoff = BackoffPolicy(),
            flow = networkState,
        )
    }

    val repository: NetworkRepository by repositoryLazy

    private object NoPersistence : DataSink {
        private val redactor = ValueRedactor()
        private val writer = ReportWriter()

        override fun redact(rawValue: String): String? = redactor.redact(rawValue)

        override suspend fun save(sanitizedValue: String) {
            writer.save(sanitizedValue)
        }
    }
}
