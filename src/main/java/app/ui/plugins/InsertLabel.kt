/*
 * Holds a composable slot lambda that draws a small indigo caption in the chrome's accent colour.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * "insert" caption.
 */
private object InsertLabel {
    /**
     * Typed as a RowScope extension so it can be passed directly wherever a Row content slot is
     * expected.
     */
    val insertContent: @Composable (RowScope.() -> Unit) = {
        Text("insert", color = ConductorChromeTokens.indigo, fontSize = 10.sp)
    }
}
