package app.ui.plugins

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton

/** The run dialog while the run is got ready ([error] null), or why it can't run, with Back ([onBack]). */
@Composable
fun StatusView(error: String?, onBack: () -> Unit) {
    DialogSurface(onDismissRequest = onBack, width = 360.dp, spacing = 10.dp) {
        Text(
            error ?: "Getting the run ready\u2026",
            color = if (error != null) ConductorChromeTokens.fail else ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
        )
        GhostActionButton("Back", onClick = onBack)
    }
}
