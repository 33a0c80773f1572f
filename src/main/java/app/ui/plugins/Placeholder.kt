package app.ui.plugins

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Keeps the status bar's height free, so nothing above is drawn under it. */
@Composable
fun Placeholder() {
    Spacer(Modifier.height(ConductorChromeTokens.statusBarHeight()))
}
