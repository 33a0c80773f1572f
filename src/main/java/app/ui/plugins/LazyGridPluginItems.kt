package app.ui.plugins

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class LazyGridPluginItems(private val items: List<PluginItem>, private val selectedId: String?, private val statusOf: (PluginItem) -> PluginCardStatus, private val model: PluginScreenState, private val onSelect: (PluginItem) -> Unit) {
    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val selected = selectedId == item.id
        val status = statusOf(item)
        // A single click only changes the selection in model; the card's install action hands the
        // item to onSelect.
        PluginCard(
            item = item,
            selected = selected,
            status = status,
            onClick = { model.selectedId = item.id },
            onInstall = { onSelect(item) },
        )
    }
}
