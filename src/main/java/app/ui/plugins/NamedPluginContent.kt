/*
 * Renders a plugin's page as a padded column: the name as a heading, the page text as dimmed body,
 * then a Configure button that hands control to the caller's onConfigureHost.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.uiId

/** Draws the page an installed plugin brings (its page.md) under the plugin's name. */
object NamedPluginContent {
    @Composable
    fun render(name: String, page: String, onConfigureHost: () -> Unit) {
        // uiId tags the column as plugins.page; its three children sit 10 dp apart.
        Column(Modifier.uiId("plugins.page").padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(name, color = ConductorChromeTokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Text shows the page string as it is, so any markdown syntax in it appears literally.
            Text(page, color = ConductorChromeTokens.textDim, fontSize = 13.sp, lineHeight = 19.sp)
            GhostActionButton("Configure", onClick = onConfigureHost)
        }
    }
}
