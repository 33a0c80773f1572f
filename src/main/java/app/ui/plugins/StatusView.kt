package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards

/** The run dialog while the run is got ready ([error] null), or why it can't run, with Back ([onBack]). */
@Composable
fun StatusView(error: String?, onBack: () -> Unit) {
    Dialog(onDismissRequest = onBack) {
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        Column(
            Modifier.width(360.dp).clip(shape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                error ?: "Getting the run ready\u2026",
                color = if (error != null) ConductorChromeTokens.fail else ConductorChromeTokens.textDim,
                fontSize = 12.5.sp,
            )
            GhostActionButton("Back", onClick = onBack)
        }
    }
}
