/*
 * Lays out a settings row: a divider on top, then a left column that takes the width the action
 * leaves over. The action keeps its natural width at the right. A stack of these rows therefore
 * gets a line above each one, including the first.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider

/**
 * A settings row: [title] over [sub] (in [subColor]) on the left, with an optional icon before
 * the title, and [action] at the right end.
 */
@Composable
fun LabeledRow(
    title: String,
    sub: String,
    subColor: Color,
    leadingIcon: (@Composable () -> Unit)?,
    action: @Composable RowScope.() -> Unit,
) {
    // The divider is part of the row, above it, so callers don't add their own between rows.
    HDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column whatever width the action leaves, so a long [sub] wraps
        // instead of pushing the action out.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null icon draws nothing, and the 6dp gap then falls away with it.
                leadingIcon?.invoke()
                Text(title, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // The fixed line height keeps wrapped lines of [sub] evenly spaced.
            Text(sub, modifier = Modifier.padding(top = 3.dp), color = subColor, fontSize = 12.sp, lineHeight = 17.sp)
        }
        // Called in the row's scope, so the action may use weight or align there.
        action()
    }
}
