package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The top bar's frame. */
object TopBarStyle {
    /** [modifier] with a hairline along the bar's bottom edge. */
    @Composable
    fun topBarShell(modifier: Modifier): Modifier {
        val line = ConductorChromeTokens.border
        return modifier.drawBehind {
            drawLine(line, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), strokeWidth = 1f)
        }
    }
}
