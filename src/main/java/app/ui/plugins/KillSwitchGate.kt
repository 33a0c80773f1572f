/*
 * Wraps the app and swaps in a full-screen notice while the update policy's kill switch is on.
 * Because the policy is read as Compose state, turning the switch on or off recomposes and moves
 * between the notice and [content] with no restart.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.PrimaryActionButton

/**
 * The update policy's kill switch: while it is on the app is out of use and shows only that it is
 * unavailable, with a way to quit; otherwise [content].
 */
@Composable
fun KillSwitchGate(onQuit: () -> Unit, content: @Composable () -> Unit) {
    // Collecting here subscribes this composable, so any policy change recomposes the gate.
    val policy by UpdatePolicyStore.state.collectAsState()
    // With the switch off, only [content] is drawn and none of the notice below.
    if (!policy.killSwitch) return content()
    Box(Modifier.fillMaxSize().background(ConductorChromeTokens.bg1), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Dev Scenario is unavailable", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("This version has been turned off. Quit, and install a newer version to go on.", color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
            // Quit only calls [onQuit]; closing the app is up to the caller.
            PrimaryActionButton("Quit", onClick = onQuit)
        }
    }
}
