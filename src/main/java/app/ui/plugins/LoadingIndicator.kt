/*
 * Shows a saving marker only while FlowRunner.saving is true: a 2 dp indigo strip across the top
 * of the given box and a small muted "Saving…" label at its top-right corner.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** While the open project's changes are still being written, a thin bar along the top says so. */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) {
    // Collecting the state flow recomposes this view each time saving turns on or off.
    val saving by FlowRunner.saving.collectAsState()
    // While nothing is being saved, nothing is emitted, not even the modifier's box.
    if (!saving) return
    Box(modifier) {
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(2.dp).background(ConductorChromeTokens.indigo))
        Text("Saving…", Modifier.align(Alignment.TopEnd), color = ConductorChromeTokens.textMuted, fontSize = 10.sp)
    }
}
