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

    var hasRangeActive by mutableStateOf(false)
        private set

    private var previewSwap: PreviewSwap? = null

    val hasSelected: Boolean
        get() = selected != null

    val canCommit: Boolean
        get() = hasRangeActive && hasSelected

    fun selectOnly(item: String) {
        items = listOf(item)
        selected = item
        hasRangeActive = true
    }

    fun takeSelection(): List<String> {
        // The selected item goes first, then the rest in their order without it: items [a, b, c]
        // with b selected gives [b, a, c].
        val result = listOfNotNull(selected) + items.filterNot { it == selected }
        items = emptyList()
        selected = null
        hasRangeActive = false
        return result
    }

    fun setRangeMode(active: Boolean) {
        // Range mode can only be on while something is selected.
        hasRangeActive = active && hasSelected
    }

    fun extendTo(target: String) {
        items = SwapPlanner.applySwap(items, previewSwap, target)
        previewSwap = null
        selected = target
    }

    fun toggle(tabId: String) {
        // Adds only if absent, so toggling never creates duplicates.
        if (tabId !in items) items = items + tabId
        previewSwap = null
        selected = tabId
        hasRangeActive = true
    }

    fun shiftSelect(tabId: String) {
        val (updated, swap) = SwapPlanner.planSwap(items, selected, tabId)
        items = updated
        previewSwap = swap
        selected = tabId
    }

    fun replaceAt(tabId: String, index: Int) {
        items = moveItem(items, tabId, index)
    }

    fun remove(tabId: String) {
        val index = items.indexOf(tabId)
        if (index < 0) return

        val updated = items.toMutableList()
        updated.removeAt(index)

        // Removing the last item clears the selection and range mode as well.
        if (updated.isEmpty()) {
            takeSelection()
            return
        }

        items = updated
        if (selected == tabId) {
            // Picks the item that slid into the removed slot, else the one before it: removing
            // selected c from [a, b, c] selects b.
            selected = updated.getOrNull(index) ?: updated[index - 1]
        }
    }

    fun retainAll(tabIds: Set<String>) {
        val updated = items.filter { it in tabIds }
        // The filter only drops entries, so an equal size means nothing changed.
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
