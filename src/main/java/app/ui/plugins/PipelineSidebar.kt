/*
 * Lists the project's scenarios and chains from `DeviceState` under two headers in one lazy list.
 * Rows are filtered by a case-insensitive name match, with pinned items sorted to the top. The
 * search text comes from `query` when the caller supplies one, else from local state; edits update
 * both. A rename dialog is driven by a remembered id-and-name pair. When `resetCounter` changes to
 * a positive value, an effect clears the search, scrolls to the selected row and calls
 * `onResetConsumed`.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.SearchInput

/**
 * The sidebar's Pipelines page: the project's scenarios (pipelines) and chains matching the
 * search, pinned ones first, each to open, pin, rename and run. A [resetCounter] above 0 clears
 * the search and scrolls to the selection, then is handed back through [onResetConsumed].
 * Without a [query] from the caller the search is kept here.
 */
@Composable
fun PipelineSidebar(
    device: DeviceState,
    selection: PipelineSelection?,
    onSelect: (PipelineSelection) -> Unit,
    onRename: (String, String) -> Unit,
    onSelectPipeline: (String) -> Unit,
    onRunPipeline: (String) -> Unit,
    onRunChain: (String) -> Unit,
    isPipelinePinned: (String) -> Boolean,
    isChainPinned: (String) -> Boolean,
    onTogglePipelinePin: (String) -> Unit,
    onToggleChainPin: (String) -> Unit,
    onCollapse: () -> Unit,
    tabs: @Composable () -> Unit,
    resetCounter: Int,
    onResetConsumed: () -> Unit,
    query: String?,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read only when `query` is null. `setSearch` still updates it and reports to `onQueryChange`,
    // so the search works whether or not the caller holds it.
    var ownQuery by remember { mutableStateOf("") }
    val search = query ?: ownQuery
    val setSearch: (String) -> Unit = { ownQuery = it; onQueryChange(it) }
    var renaming by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A blank search matches everything, since every name contains "". Sorting on a Boolean
    // descending puts pinned items first, and the stable sort keeps the original order otherwise.
    val pipelines = device.scenarios.filter { it.name.contains(search.trim(), ignoreCase = true) }.sortedByDescending { isPipelinePinned(it.id) }
    val chains = device.chains.filter { it.name.contains(search.trim(), ignoreCase = true) }.sortedByDescending { isChainPinned(it.id) }
    val listState = rememberLazyListState()
    // Keyed on the counter, so the effect reruns only when the counter changes, and a value of 0
    // or below does nothing.
    LaunchedEffect(resetCounter) {
        if (resetCounter > 0) {
            setSearch("")
            // Row places: the pipelines' header and rows, then the chains' header and rows.
            val place = when (selection) {
                is PipelineSelection.PipelineRef -> device.scenarios.sortedByDescending { isPipelinePinned(it.id) }.indexOfFirst { it.id == selection.id } + 1
                is PipelineSelection.ChainRef -> device.chains.sortedByDescending { isChainPinned(it.id) }.indexOfFirst { it.id == selection.id } + device.scenarios.size + 2
                else -> 0
            }
            listState.scrollToItem(place.coerceAtLeast(0))
            onResetConsumed()
        }
    }
    Column(modifier.fillMaxHeight()) {
        tabs()
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SearchInput(search, setSearch, Modifier.weight(1f), placeholder = "Search pipelines")
            GhostActionButton("Hide", onClick = onCollapse)
        }
        LazyColumn(Modifier.weight(1f), listState) {
            // The `p:` and `c:` prefixes keep the lazy-list keys unique when a pipeline and a
            // chain share an id.
            item { SectionTitle("Pipelines") }
            // A pipeline row opens through `onSelectPipeline`, while a chain row builds a
            // `ChainRef` for `onSelect`.
            items(pipelines, key = { "p:" + it.id }) { pipeline ->
                SidebarRow(
                    pipeline.name, (selection as? PipelineSelection.PipelineRef)?.id == pipeline.id, isPipelinePinned(pipeline.id),
                    { onSelectPipeline(pipeline.id) }, { onTogglePipelinePin(pipeline.id) }, { renaming = pipeline.id to pipeline.name }, { onRunPipeline(pipeline.id) },
                )
            }
            item { SectionTitle("Chains") }
            items(chains, key = { "c:" + it.id }) { chain ->
                SidebarRow(
                    chain.name, (selection as? PipelineSelection.ChainRef)?.id == chain.id, isChainPinned(chain.id),
                    { onSelect(PipelineSelection.ChainRef(chain.id)) }, { onToggleChainPin(chain.id) }, { renaming = chain.id to chain.name }, { onRunChain(chain.id) },
                )
            }
        }
    }
    // The dialog sits outside the list. Confirming renames the stored id and then clears the pair;
    // cancelling only clears it.
    renaming?.let { (id, name) -> RenameDialog(name, { onRename(id, it); renaming = null }, { renaming = null }) }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier.padding(start = 12.dp, top = 10.dp, bottom = 4.dp), color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SidebarRow(name: String, selected: Boolean, pinned: Boolean, onOpen: () -> Unit, onTogglePin: () -> Unit, onRename: () -> Unit, onRun: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (selected) ConductorChromeTokens.accentBg else Color.Transparent).clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(name, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
        Text(if (pinned) "Unpin" else "Pin", Modifier.clickable(onClick = onTogglePin), color = ConductorChromeTokens.textDim, fontSize = 11.sp)
        Text("Rename", Modifier.clickable(onClick = onRename), color = ConductorChromeTokens.textDim, fontSize = 11.sp)
        Text("Run", Modifier.clickable(onClick = onRun), color = ConductorChromeTokens.indigo, fontSize = 11.sp)
    }
}
