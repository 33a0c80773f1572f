package app.ui.plugins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The strength checks (mutation runs) of the open project and the view over them: the check in
 * progress, the finished ones, and what the view has previewed, picked, filtered and opened.
 */
@Stable
class ScenarioEditor {
    /** What a check measures. */
    enum class Mode { UNIT, SCENARIO, CHAIN }

    /** One check: its [mode] and target [name]; [target] is the mutant being run, [steps] those measured. */
    data class Check(val mode: Mode, val name: String, val target: String?, val steps: List<String>)

    private val current = mutableStateOf<Check?>(null)
    private val finished = mutableStateOf<List<Check>>(emptyList())
    private var preview by mutableStateOf<String?>(null)
    private var picked by mutableStateOf<Set<String>>(emptySet())
    private var filters by mutableStateOf<Set<String>>(emptySet())
    private var shown by mutableStateOf<Check?>(null)
    private var tabs by mutableStateOf<List<Check>>(emptyList())

    /** The check running now, or null. */
    val progress: State<Check?> get() = current

    /** The check finished last, or null. */
    fun latest(): Check? = finished.value.lastOrNull()

    /** Shows the running check. */
    fun open() {
        current.value?.let { select(it) }
    }

    /** Shows [check], opening a tab for it. */
    fun select(check: Check) {
        if (check !in tabs) tabs = tabs + check
        shown = check
    }

    fun clearPreview() { preview = null }

    fun clearPicked() { picked = emptySet() }

    fun clearFilters() { filters = emptySet() }

    /** Hides the shown check; its tab stays open. */
    fun resetView() { shown = null }

    fun closeAllTabs() {
        tabs = emptyList()
        shown = null
    }
}
