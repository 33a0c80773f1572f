/*
 * Shows one event of a run across the whole area: a header with its state dot, title and actions,
 * the run's one-line summary from model, and the event's output lines in a scrolling list. It only
 * reads; Open passes event.link to onOpenLink and Close calls onClose.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.StatusDot

/** One event of run [runId]: its title, the run it belongs to, its output; Open goes to what it ran, Close puts it away. */
@Composable
fun RunEventDetails(
    model: RunHistoryModel,
    event: RunHistory.Event,
    runId: String,
    onOpenLink: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusDot(shellTone(event.state))
            Text(event.title, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Open appears only when the event has a link.
            event.link?.let { link -> GhostActionButton("Open") { onOpenLink(link) } }
            GhostActionButton("Close", onClick = onClose)
        }
        // When model has no report for runId, the summary falls back to "Run " followed by the id.
        Text(model.summary(runId), color = ConductorChromeTokens.textDim, fontSize = 11.5.sp)
        // weight(1f) gives the output list all the height left under the header and summary.
        LazyColumn(Modifier.weight(1f)) {
            // The rows have no keys, so they are placed by index.
            items(event.lines) { Text(it, color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono) }
        }
    }
}
