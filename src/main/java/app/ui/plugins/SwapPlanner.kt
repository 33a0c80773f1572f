package app.ui.plugins

internal object SwapPlanner {

    /** Plan opening `opened`: it takes over the slot of `replaced` if that tab is open, else it is appended. */
    fun planSwap(
        tabs: List<String>,
        replaced: String?,
        opened: String,
    ): TabsAfterOpen {
        // Already open means tabs stay unchanged and no swap is recorded.
        if (opened in tabs) return TabsAfterOpen(tabs, null)
        val index = replaced?.let(tabs::indexOf) ?: -1
        // A null or closed `replaced` yields -1, so `opened` is appended.
        if (index < 0) return TabsAfterOpen(tabs + opened, null)
        val swapped = tabs.toMutableList().also { it[index] = opened }
        return TabsAfterOpen(swapped, PreviewSwap(index, tabs[index], opened))
    }

    /**
     * Apply the recorded swap to [tabs] only when every condition still holds: the record matches
     * [opened], the tab slot still shows it, and the replaced title hasn't been re-opened elsewhere
     * (which would otherwise create a duplicate). Anything else falls back to a plain append.
     */
    fun applySwap(tabs: List<String>, swap: PreviewSwap?, opened: String): List<String> {
        val safeSwap = swap
            .takeIf { it?.opened == opened }
            ?.takeIf { tabs.getOrNull(it.index) == opened }
            ?.takeIf { it.replaced !in tabs }
        return when {
            // Inserting at index puts `replaced` back before `opened`, e.g. [a, c] with swap(1, b,
            // c) gives [a, b, c].
            safeSwap != null -> tabs.toMutableList().apply { add(safeSwap.index, safeSwap.replaced) }
            opened in tabs -> tabs
            else -> tabs + opened
        }
    }
}
