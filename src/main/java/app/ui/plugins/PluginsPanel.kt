/*
 * Lays out the dialog's header as one row. It holds the title, a segmented control with one option
 * for every PluginTab, and a flexible spacer. The spacer pushes the loading spinner and the
 * refresh and close buttons to the right end. All state comes in as parameters and every action
 * leaves through the callbacks, so the row keeps nothing of its own.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.Spinner

/**
 * The plugins dialog's header: its title, the Marketplace / Installed / Updates tabs with their
 * counts, a spinner while the catalogue loads, refresh and close. [modifier] drags the dialog.
 */
@Composable
fun PluginsPanel(
    tabCounts: PluginTabCounts,
    selectedTab: PluginTab,
    onSelectTab: (PluginTab) -> Unit,
    manifestLoading: Boolean,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its drag handling covers the whole row; fillMaxWidth
    // and padding are chained after it.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Plugins", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The options come from PluginTab.values(), so a new tab appears here by itself, and the
        // exhaustive when below needs a branch for it. A label joins the tab's name and its count,
        // e.g. "Installed 3".
        SegmentedControl(PluginTab.values().toList(), selectedTab, onSelectTab) { tab ->
            val count = when (tab) {
                PluginTab.Marketplace -> tabCounts.allCount
                PluginTab.Installed -> tabCounts.installedCount
                PluginTab.Updates -> tabCounts.updateCount
            }
            "${tab.name} $count"
        }
        // Weight 1 takes all the width left over, which keeps the spinner and buttons at the right
        // edge.
        Spacer(Modifier.weight(1f))
        // The spinner shows only while the catalogue loads.
        if (manifestLoading) Spinner(size = 12.dp, color = ConductorChromeTokens.indigo)
        IconButton(onClick = onRefresh, contentDescription = "Refresh") {
            Icon(ConductorIcons.refresh, size = 12.dp)
        }
        IconButton(onClick = onDismiss, contentDescription = "Close") {
            Icon(ConductorIcons.close, size = 12.dp)
        }
    }
}
