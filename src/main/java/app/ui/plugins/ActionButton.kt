package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId
import androidx.compose.ui.Modifier

/** The top bar's actions button beside the version pill. */
@Composable
fun ActionButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, contentDescription = "Actions", modifier = Modifier.uiId("shell.actions"), size = 24.dp) {
        Icon(ConductorIcons.bolt, size = 12.dp, tint = ConductorChromeTokens.indigo)
    }
}
