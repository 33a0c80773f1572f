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

    /** The Run Mutation start dialog's target (its mode and id), or null. */
    var starting by mutableStateOf<Pair<Mode, String>?>(null)

    /** The history dialog's target (its mode and id), or null. */
    var historyOf by mutableStateOf<Pair<Mode, String>?>(null)

    /** The check running now, or null. */
    val progress: State<Check?> get() = current

    /** The finished checks, oldest first. */
    val checks: List<Check> get() = finished.value

    /** The check the view shows, as it is now while it runs; null while none is shown. */
    val view: Check? get() = shown?.let { check -> current.value?.takeIf { it.mode == check.mode && it.name == check.name } ?: check }

    /** A check of [name] starts, and is shown. */
    fun begin(mode: Mode, name: String) {
        current.value = Check(mode, name, null, emptyList())
        open()
    }

    /** The check runs mutant [target] now. */
    fun measure(target: String) {
        current.value = current.value?.copy(target = target)
    }

    /** The mutant running now ended as [result]. */
    fun measured(result: String) {
        current.value = current.value?.let { it.copy(target = null, steps = it.steps + result) }
    }

    /** The running check ended: it becomes the latest, shown where it was. */
    fun finish() {
        val check = current.value ?: return
        finished.value = finished.value + check
        current.value = null
        if (shown?.let { it.mode == check.mode && it.name == check.name } == true) shown = check
    }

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

    /** Hides the shown check (its tab stays open) and the start and history dialogs. */
    fun resetView() {
        shown = null
        starting = null
        historyOf = null
    }

    fun closeAllTabs() {
        tabs = emptyList()
        shown = null
    }
}
