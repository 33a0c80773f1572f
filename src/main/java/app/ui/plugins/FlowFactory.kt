package app.ui.plugins

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Flows over the app's stores. */
object FlowFactory {
    /** Whether the plugin [id] is on in [source], each time that changes. */
    fun sourceFlow(source: PluginRegistry, id: String): Flow<Boolean> =
        source.plugins.map { list -> list.any { it.id == id } }.distinctUntilChanged()
}
