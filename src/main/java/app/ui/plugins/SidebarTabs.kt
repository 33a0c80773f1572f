package app.ui.plugins

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.SegmentedControl

/** The sidebar's page switch; the History tab shows [historyCount] (the open run's events) when there is one. */
@Composable
fun SidebarTabs(selected: SidebarTab, historyCount: Int?, onSelect: (SidebarTab) -> Unit) {
    SegmentedControl(SidebarTab.entries, selected, onSelect, Modifier.fillMaxWidth().padding(8.dp)) { tab ->
        if (tab == SidebarTab.History && historyCount != null) "History ($historyCount)" else tab.name
    }
}
