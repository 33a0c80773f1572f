package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The workspace tabs each project left open, kept in the `workspace.tabs` setting so a project reopens as it was. */
object ToolTabsStore {
    private const val KEY = "workspace.tabs"
    private val serializer = MapSerializer(String.serializer(), TabsSnapshot.serializer())
    private val mutableState by lazy { MutableStateFlow(ToolTabsState(SettingsStore.get(KEY, serializer).orEmpty())) }

    fun state(): StateFlow<ToolTabsState> = mutableState.asStateFlow()

    /** What project [key] left open; a fresh layout for a project never opened (or none). */
    fun lookup(key: String?): TabsSnapshot = key?.let { mutableState.value.map[it] } ?: TabsSnapshot()

    /** Keeps [transform] of what project [key] left open. */
    fun update(key: String, transform: (TabsSnapshot) -> TabsSnapshot) {
        mutableState.update { it.copy(map = it.map + (key to transform(lookup(key)))) }
        SettingsStore.set(KEY, serializer, mutableState.value.map)
    }
}
