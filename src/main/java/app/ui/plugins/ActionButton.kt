/*
 * Two overloads of ActionButton for the shell. One is an icon button in the top bar that only
 * calls onClick. The other is a clickable pill that shows a ShellState's status dot, title and
 * progress. Neither keeps state of its own.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId
import androidx.compose.ui.Modifier
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.pillControl

/** The top bar's actions button beside the version pill. */
@Composable
fun ActionButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, contentDescription = "Actions", modifier = Modifier.uiId("shell.actions"), size = 24.dp) {
        Icon(ConductorIcons.bolt, size = 12.dp, tint = ConductorChromeTokens.indigo)
    }
}

/** The floating run chip: the folded run panel's state; a click brings the panel back. */
@Composable
fun ActionButton(state: ShellState, onClick: () -> Unit) {
    // clickable comes after pillControl and before padding, so the padded area is part of the
    // click target.
    Row(
        Modifier.uiId("shell.runChip").pillControl().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot's tone is derived from the run state by shellTone.
        StatusDot(shellTone(state.state))
        Text("${state.title} \u00b7 ${state.progress}", color = ConductorChromeTokens.text, fontSize = 11.5.sp)
    }
}
