/*
 * Draws the folded sidebar as a vertical strip of small icon-and-word buttons, each wrapped in a
 * tooltip that gives its full action. CollapsedSidebar decides which buttons appear and what their
 * tooltips say, and StripButton draws each one the same way. The reveal button is left out
 * entirely when there is no callback for it.
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef

/**
 * The folded sidebar: a strip of buttons opening the pipelines or the history ([historyCount]
 * events), showing the selection again ([onReveal], only with one) and exporting the pipelines.
 */
@Composable
fun CollapsedSidebar(
    historyCount: Int?,
    onPipelines: () -> Unit,
    onHistory: () -> Unit,
    onReveal: (() -> Unit)?,
    onExport: () -> Unit,
) {
    Column(Modifier.fillMaxHeight().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StripButton(ConductorIcons.folder, "List", "Pipelines", onPipelines)
        // A null count gives the tooltip "History", 3 gives "History (3)", and 0 still gives
        // "History (0)".
        StripButton(ConductorIcons.clock, "Runs", historyCount?.let { "History ($it)" } ?: "History", onHistory)
        // The strip has three buttons without a reveal callback and four with one.
        onReveal?.let { StripButton(ConductorIcons.search, "Show", "Show the selection", it) }
        StripButton(ConductorIcons.updates, "Export", "Export pipelines", onExport)
    }
}

@Composable
private fun StripButton(icon: IconDef, word: String, tooltip: String, onClick: () -> Unit) {
    ChromeTooltip(tooltip) {
        // The whole strip width is clickable, not just the icon, so the target spans the folded
        // sidebar.
        Column(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
            // The tooltip text doubles as the icon's content description.
            Icon(icon, tooltip, 12.dp)
            // The short word sits under the icon in 8sp on a single line.
            Text(word, color = ConductorChromeTokens.textDim, fontSize = 8.sp, maxLines = 1)
        }
    }
}
