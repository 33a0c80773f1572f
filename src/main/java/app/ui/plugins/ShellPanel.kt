/*
 * Draws the floating run panel from a ShellState and sends its clicks to an ActionSet's callbacks,
 * while shellTone turns the run's RunState into the status dot's tone. The panel shows no value of
 * its own: the title, progress text and failed report all come from the ShellState passed in.
 * Results and Retry appear only while the state is FAILED.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId

/** The floating run panel: the run's title, state and progress; Hide, Close, and once it failed, Results and Retry. */
@Composable
fun ShellPanel(state: ShellState, actions: ActionSet) {
    // One shape is used for clip, background and border, so the outline follows the same rounded
    // corners the content is cut to.
    val shape = RoundedCornerShape(InsetCards.cornerRadius)
    Column(
        Modifier.uiId("shell.runPanel").width(320.dp).clip(shape).background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the dot and title row calls actions.expand; the progress line and the buttons sit
        // outside it, so their clicks never expand the panel.
        Row(Modifier.clickable(onClick = actions.expand), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusDot(shellTone(state.state))
            Text(state.title, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The progress text is shown as given, such as "2 / 5 · running · 12s" from
        // ShellStateFactory.
        Text(state.progress, color = ConductorChromeTokens.textDim, fontSize = 11.5.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            GhostActionButton("Hide", onClick = actions.hide)
            GhostActionButton("Close", onClick = actions.close)
            // A running or passed run shows just Hide and Close; Results and Retry are added only
            // for FAILED.
            if (state.state == RunState.FAILED) {
                GhostActionButton("Results", onClick = actions.viewResults)
                GhostActionButton("Retry", onClick = actions.retry)
            }
        }
    }
}

/**
 * Any state other than RUNNING, PASSED and FAILED falls to the else branch and shows an off dot.
 */
internal fun shellTone(state: RunState): StatusTone = when (state) {
    RunState.RUNNING -> StatusTone.Running
    RunState.PASSED -> StatusTone.Pass
    RunState.FAILED -> StatusTone.Fail
    else -> StatusTone.Off
}
