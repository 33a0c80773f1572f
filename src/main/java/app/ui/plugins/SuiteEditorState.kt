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
    var paletteOpen by mutableStateOf(false)
    var settingsOpen by mutableStateOf(false)
    var tab by mutableStateOf("appearance")
    var devicesOpen by mutableStateOf(false)
    var runDialogOpen by mutableStateOf(false)
    val history = UndoStack<List<SuiteFile>>()
    var secondaryText by mutableStateOf<String?>(null)
    var primaryText by mutableStateOf<String?>(null)
    var selectedSuite by mutableStateOf<PresetRecord?>(null)
    var editorRequest by mutableStateOf<SuiteEditorRequest?>(null)
    var editorVisible by mutableStateOf(false)
    var selectedItem by mutableStateOf<SuiteFile?>(null)
    var pluginsOpen by mutableStateOf(false)
    var newFlowOpen by mutableStateOf(false)
    var folderDraft by mutableStateOf<String?>(null)
    var nameDraft by mutableStateOf<String?>(null)
    var devicePickerOpen by mutableStateOf(false)
    var projectSwitcherOpen by mutableStateOf(false)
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
     * Sets settingsOpen to true; nothing here clears it, so the caller must reset it or call
     * resetIfIdle.
     */
    fun openSettings(tabId: String) {
        tab = tabId
        settingsOpen = true
    }

    fun openDraft(folder: String?, name: String?) {
        folderDraft = folder
        nameDraft = name
        newFlowOpen = true
    }

    fun show(primary: String, secondary: String? = null) {
        primaryText = primary
        secondaryText = secondary
        runDialogOpen = true
    }

    /**
     * The newFlowOpen flag is cleared along with the drafts, so no stale draft stays open.
     */
    fun clearDrafts() {
        newFlowOpen = false
        folderDraft = null
        nameDraft = null
    }

    // Closes every open dialog or pending state; returns whether anything was open.
    fun resetIfIdle(): Boolean {
        val active = listOf(
            paletteOpen,
            settingsOpen,
            pluginsOpen,
            newFlowOpen,
            devicePickerOpen,
            projectSwitcherOpen,
            selectedFilter != null
        ).any { it }

        // Nothing is written when every flag is already clear.
        if (!active) return false

        // Only these seven are cleared; runDialogOpen, devicesOpen, editorVisible, drafts, selections and
        // time range keep their values.
        paletteOpen = false
        settingsOpen = false
        pluginsOpen = false
        newFlowOpen = false
        devicePickerOpen = false
        projectSwitcherOpen = false
        selectedFilter = null
        return true
    }
}
