package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The "zephyr" plugin's slot contents, drawn from what its installed package says of it; nothing while it isn't installed. */
object CaseLinkComposables {
    private const val ID = "zephyr"

    val scenarioChipContent: @Composable () -> Unit = {
        PluginRegistry.descriptorOf(ID)?.let { Text(it.name, color = ConductorChromeTokens.text, fontSize = 11.sp) }
    }

    val chainCoverageContent: @Composable () -> Unit = {
        PluginRegistry.descriptorOf(ID)?.let { Text(it.description, color = ConductorChromeTokens.textDim, fontSize = 11.sp) }
    }

    val runBadgeContent: @Composable () -> Unit = {
        PluginRegistry.descriptorOf(ID)?.let { Text("v${it.version}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp) }
    }
}
