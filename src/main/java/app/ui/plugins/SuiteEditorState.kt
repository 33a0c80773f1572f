package app.ui.plugins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state holder: every var is backed by mutableStateOf, so writes from the UI trigger
 * recomposition of readers.
 */
@Stable
class SuiteEditorState {
    var dialogOpen by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var tab by mutableStateOf("appearance")
    var saving by mutableStateOf(false)
    var showing by mutableStateOf(false)
    val history = UndoStack<List<SuiteFile>>()
    var secondaryText by mutableStateOf<String?>(null)
    var primaryText by mutableStateOf<String?>(null)
    var selectedSuite by mutableStateOf<PresetRecord?>(null)
    var editorRequest by mutableStateOf<SuiteEditorRequest?>(null)
    var editorVisible by mutableStateOf(false)
    var selectedItem by mutableStateOf<SuiteFile?>(null)
    var pending by mutableStateOf(false)
    var ready by mutableStateOf(false)
    var nameDraft by mutableStateOf<String?>(null)
    var tagDraft by mutableStateOf<String?>(null)
    var confirmed by mutableStateOf(false)
    var dirty by mutableStateOf(false)
    var selectedFilter by mutableStateOf<FlowStep?>(null)
    var selectedGroup by mutableStateOf<SelectionEvent?>(null)
    var range by mutableStateOf<Pair<String, String>?>(null)
    var previousRange by mutableStateOf<Pair<String, String>?>(null)
    var startTime by mutableStateOf<Long?>(null)
    var endTime by mutableStateOf<Long?>(null)

    /** The run preset open in the run preset form; [DefaultFilterHolder]'s record for a new one. */
    var editingPreset by mutableStateOf<PresetRecord?>(null)

    /** The run preset (name) assigned to each scenario or chain. */
    var presetAssignments by mutableStateOf<Map<EditTarget, String>>(emptyMap())
        private set

    fun assignPreset(target: EditTarget, name: String) {
        presetAssignments = presetAssignments + (target to name)
    }

    /**
     * Sets loading to true; nothing here clears it, so the caller must reset it or call
     * resetIfIdle.
     */
    fun openTab(tabId: String) {
        tab = tabId
        loading = true
    }

    fun openDraft(name: String?, tags: String?) {
        nameDraft = name
        tagDraft = tags
        ready = true
    }

    fun show(primary: String, secondary: String? = null) {
        primaryText = primary
        secondaryText = secondary
        showing = true
    }

    /**
     * The ready flag is cleared along with the drafts, so no stale draft is treated as ready.
     */
    fun clearDrafts() {
        ready = false
        nameDraft = null
        tagDraft = null
    }

    // Closes every open dialog or pending state; returns whether anything was open.
    fun resetIfIdle(): Boolean {
        val active = listOf(
            dialogOpen,
            loading,
            pending,
            ready,
            confirmed,
            dirty,
            selectedFilter != null
        ).any { it }

        // Nothing is written when every flag is already clear.
        if (!active) return false

        // Only these seven are cleared; showing, saving, editorVisible, drafts, selections and
        // time range keep their values.
        dialogOpen = false
        loading = false
        pending = false
        ready = false
        confirmed = false
        dirty = false
        selectedFilter = null
        return true
    }
}
