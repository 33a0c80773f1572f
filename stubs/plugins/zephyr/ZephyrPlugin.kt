// STAND-IN for the code of the marketplace's "Test Cases" plugin (zephyr); the build makes its JAR
// (target/stub-plugins/zephyr), which stubs/LocalServer.java puts in the package. Through the host
// API it lists the open project's suites, runs one on the first connected device, and makes and
// opens a scenario for a suite's test case; its tab is this body, which it opens when the project
// opens with suites to run.
package stub.zephyr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.plugins.ProjectEvent
import ge.devtool.app.plugin.api.Plugin
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ZephyrPlugin : Plugin {
    private lateinit var context: PluginContext
    private var message by mutableStateOf<String?>(null)
    private var refreshes by mutableStateOf(0)
    private val scope = MainScope()

    override fun start(context: PluginContext) {
        this.context = context
        // The events replay the last one: an opening that came before this start (an install, a switch on) isn't acted on.
        val replayed = context.events.replayCache.lastOrNull()
        scope.launch {
            context.events.collect { event ->
                if (event !== replayed && event == ProjectEvent.Opened(context.projectName.orEmpty()) && context.suites().isNotEmpty()) context.openPlugin("zephyr")
            }
        }
    }

    override fun close() {
        scope.cancel()
    }

    override val body: @Composable () -> Unit = { Page() }

    @Composable
    private fun Page() {
        val device = context.devices.collectAsState().value.firstOrNull { it.isOnline }
        refreshes
        val suites = context.suites()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Test cases of ${context.projectTitle() ?: context.projectName}", color = ConductorChromeTokens.text, fontSize = 15.sp)
            Text(device?.let { "Suites run on ${it.displayName} (${it.serial})." } ?: "Connect a device to run a suite.", color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostActionButton("Refresh") { refreshes++ }
                GhostActionButton("Home") { context.openHome() }
            }
            if (suites.isEmpty()) Text("This project has no suites yet.", color = ConductorChromeTokens.textDim, fontSize = 12.5.sp)
            suites.forEach { suite ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${suite.name} · ${suite.presetCount} tagged", color = ConductorChromeTokens.text, fontSize = 12.5.sp)
                    PrimaryActionButton("Run ${suite.name}", enabled = device != null) {
                        message = context.runSuite(suite.name, device!!.serial)
                            .fold({ "Started ${suite.name} on ${device.serial}." }, { "Couldn't run ${suite.name}: ${it.message}" })
                    }
                    GhostActionButton("Scenario for ${suite.name}") {
                        message = context.openScenario(ScenarioRequest("${suite.name} case"))
                            .fold({ "Opened the scenario ${suite.name} case." }, { "Couldn't make the scenario: ${it.message}" })
                    }
                }
            }
            message?.let { Text(it, color = ConductorChromeTokens.text, fontSize = 12.5.sp) }
        }
    }
}
