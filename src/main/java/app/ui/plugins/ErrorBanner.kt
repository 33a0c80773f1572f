/*
 * Shows one row with a warning icon and the message on a faint fail-coloured background. The uiId
 * tag lets the strip be found by its id.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.uiId

/** A full-width strip telling what went wrong, under a dialog's header. */
@Composable
fun ErrorBanner(message: String) {
    // The background is the fail colour at 0.12 alpha, and the icon sits 8 dp from the text,
    // centred with it vertically.
    Row(
        Modifier
            .uiId("plugins.error")
            .fillMaxWidth()
            .background(ConductorChromeTokens.fail.copy(alpha = 0.12f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the 12 dp icon takes the fail colour; the message uses the normal text colour.
        Icon(ConductorIcons.warning, size = 12.dp, tint = ConductorChromeTokens.fail)
        Text(message, color = ConductorChromeTokens.text, fontSize = 12.5.sp)
    }
}
