/*
 * Renders a command log panel: LogPanel draws a header row and divider, then hands the same list
 * to LogBody, which shows either a centred placeholder or a lazy list with one LogRow per record.
 * Both functions extend ColumnScope because LogBody uses weight to fill the parent Column's
 * remaining height.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A panel with a header (entry count, clear action) above the list of executed commands. */
@Composable
internal fun ColumnScope.LogPanel(list: List<CommandRecord>, onClear: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(start = 14.dp, end = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Log", color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The pill counts the whole list, not only the rows shown, so 200 records read "200" even
        // though LogBody lists just 120.
        Pill("${list.size}", PillTone.Neutral)
        // The weighted spacer takes all free width, which pushes the Clear button to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // The button only appears when there is something to clear; emptying the list is left to
        // the caller through onClear.
        if (list.isNotEmpty()) GhostActionButton("Clear", onClick = onClear)
    }
    HDivider()
    LogBody(list)
}

@Composable
private fun ColumnScope.LogBody(list: List<CommandRecord>) {
    // weight(1f) gives the body whatever height the header and divider leave, so the list scrolls
    // inside the panel instead of growing it.
    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No commands executed yet.", color = ConductorChromeTokens.textFaint, fontSize = 11.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Newest first, at most the last 120 entries.
                itemsIndexed(list.takeLast(120).reversed()) { i, rec ->
                    if (i > 0) HDivider()
                    LogRow(rec)
                }
            }
        }
    }
}

@Composable
private fun LogRow(rec: CommandRecord) {
    // remember keeps one formatter per row across recompositions, and the US locale keeps the
    // digits the same everywhere.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    val ok = !rec.failed
    Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 28.dp, bottom = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Date reads the timestamp as epoch milliseconds, which the formatter shows in the
            // default time zone.
            Text(fmt.format(Date(rec.timestamp)), color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp,
                fontFamily = AppFonts.mono)
            Icon(if (ok) ConductorIcons.check else ConductorIcons.close, null, 11.dp,
                if (ok) ConductorChromeTokens.pass else ConductorChromeTokens.fail)
        }
        Text("$ ${rec.command}", color = ConductorChromeTokens.text, fontSize = 11.5.sp,
            fontFamily = AppFonts.mono, modifier = Modifier.padding(top = 2.dp))
        // Output that is blank adds no line at all. Other output is trimmed and capped at six
        // lines, and failed commands show it in the fail colour.
        if (rec.output.isNotBlank()) {
            Text(rec.output.trim(), color = if (ok) ConductorChromeTokens.textDim else ConductorChromeTokens.fail,
                fontSize = 11.sp, fontFamily = AppFonts.mono,
                modifier = Modifier.padding(top = 2.dp), maxLines = 6)
        }
    }
}
