package ge.devtool.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The network calls logged during this session; cleared when a project opens or on request. */
object NetworkLogStore {
    private val mutableEntries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = mutableEntries.asStateFlow()

    fun add(entry: String) {
        mutableEntries.update { it + entry }
    }

    fun clear() {
        mutableEntries.value = emptyList()
    }
}
