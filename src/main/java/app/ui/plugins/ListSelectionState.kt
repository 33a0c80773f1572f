/*
 * Keeps an ordered list of tab ids, one selected id and a focus flag as Compose state, plus a
 * pending swap that previewTab records through SwapPlanner and openTab hands back to SwapPlanner.
 * add, remove and retainAll keep the selection on an item still in the list, and takeSelection
 * drains all state.
 */
package app.ui.plugins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class ListSelectionState {
    var items by mutableStateOf(emptyList<String>())
        private set

    var selected by mutableStateOf<String?>(null)
        private set

    var focused by mutableStateOf(false)
        private set

    private var previewSwap: PreviewSwap? = null

    val hasSelected: Boolean
        get() = selected != null

    val canCommit: Boolean
        get() = focused && hasSelected

    fun selectOnly(item: String) {
        items = listOf(item)
        selected = item
        focused = true
    }

    fun takeSelection(): List<String> {
        // The selected id comes first, then the rest in order: items [a,b,c] with b selected gives
        // [b,a,c].
        val result = listOfNotNull(selected) + items.filterNot { it == selected }
        items = emptyList()
        selected = null
        focused = false
        return result
    }

    fun setFocus(active: Boolean) {
        // Focus can only be on while something is selected.
        focused = active && hasSelected
    }

    fun openTab(target: String) {
        items = SwapPlanner.applySwap(items, previewSwap, target)
        // The recorded swap is used once, so a later openTab passes null unless previewTab runs
        // again.
        previewSwap = null
        selected = target
    }

    fun add(tabId: String) {
        // Adds only if absent, so adding twice never creates duplicates.
        if (tabId !in items) items = items + tabId
        previewSwap = null
        selected = tabId
        focused = true
    }

    fun previewTab(tabId: String) {
        val (updated, swap) = SwapPlanner.planSwap(items, selected, tabId)
        items = updated
        previewSwap = swap
        selected = tabId
    }

    fun moveTab(tabId: String, index: Int) {
        items = moveItem(items, tabId, index)
    }

    fun remove(tabId: String) {
        val index = items.indexOf(tabId)
        if (index < 0) return

        val updated = items.toMutableList()
        updated.removeAt(index)

        // Removing the last item clears the selection and focus as well.
        if (updated.isEmpty()) {
            takeSelection()
            return
        }

        items = updated
        if (selected == tabId) {
            // Selection moves to the item now in the removed slot, or else to the new last item:
            // removing selected c from [a,b,c] at index 2 selects b.
            selected = updated.getOrNull(index) ?: updated[index - 1]
        }
    }

    fun retainAll(tabIds: Set<String>) {
        val updated = items.filter { it in tabIds }
        // Filtering only drops items, so an unchanged size means nothing was removed and all state
        // stays as is.
        if (updated.size == items.size) return

        if (updated.isEmpty()) {
            takeSelection()
            return
        }

        items = updated
        if (selected !in updated) {
            selected = updated.first()
        }
    }
}
