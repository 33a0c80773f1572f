package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** While the project [scan] runs and the [editor] has a job going, how far it is, under the project's [deviceLabel]. */
@Composable
fun ScanBanner(scan: ProjectScan, editor: AppStore.Editor, deviceLabel: String) {
    val status by scan.state.collectAsState()
    val progress by editor.progress.collectAsState()
    val done = progress ?: return
    if (status != ScanStatus.SCANNING) return
    Text(
        "Scanning $deviceLabel\u2026 ${(done * 100).toInt()}%",
        Modifier.background(ConductorChromeTokens.bg3).padding(horizontal = 10.dp, vertical = 4.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 12.sp,
    )
}
