/*
 * Lists one run's events under caller-supplied tabs and the run's one-line summary. The selection
 * belongs to the caller: it passes selectedEventId in and gets clicks back through onSelectEvent.
 * Rows whose event has a link also carry an Open text that sends the link to onOpenLink.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.StatusDot

/**
 * The History tab: [run]'s summary from [model] and its events; a click on one selects it
 * ([onSelectEvent], [selectedEventId] marked), its Open goes to the item it ran ([onOpenLink]).
 */
@Composable
fun RunHistoryPanel(
    model: RunHistoryModel,
    run: RunHistory.Run,
    tabs: @Composable () -> Unit,
    onOpenLink: (String) -> Unit,
    selectedEventId: String?,
    onSelectEvent: (RunHistory.Event) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxHeight()) {
        // The tabs are composed first, at the top of the column.
        tabs()
        // The summary falls back to "Run " followed by the id when model has no report for this
        // run.
        Text(model.summary(run.runId), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = ConductorChromeTokens.textDim, fontSize = 11.5.sp)
        // weight(1f) makes the list fill the height left inside the column, which takes the full
        // height.
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by event id, so duplicate ids within one run make the list throw. A
            // row is highlighted when its id equals selectedEventId, and a null selectedEventId
            // highlights none.
            items(run.report.events, key = { it.id }) { event ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (event.id == selectedEventId) ConductorChromeTokens.accentBg else Color.Transparent)
                        .clickable { onSelectEvent(event) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The dot's tone follows the event's state, as in the console and the event
                    // details.
                    StatusDot(shellTone(event.state))
                    // The title takes the leftover width on one line, leaving room for Open at the
                    // end.
                    Text(event.title, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
                    // Open is its own clickable inside the clickable row and takes the click
                    // itself, so opening a link doesn't also select the row.
                    event.link?.let { link ->
                        Text("Open", Modifier.clickable { onOpenLink(link) }, color = ConductorChromeTokens.indigo, fontSize = 11.5.sp)
                    }
                }
            }
        }
    }
}
