package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.GhostActionButton

/** The projects screen's Quit button, in its bottom-left corner above the status bar. */
@Composable
fun DialogTrigger(onClick: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(start = 12.dp, bottom = 36.dp), contentAlignment = Alignment.BottomStart) {
        GhostActionButton("Quit", onClick = onClick)
    }
}
