package ge.devtool.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The network calls logged during this session; cleared when a project opens or on request. */
object NetworkLogStore {
    private val mutableEntries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = mutableEntries.asStateFlow()

    fun clear() {
        mutableEntries.value = emptyList()
    }
}
