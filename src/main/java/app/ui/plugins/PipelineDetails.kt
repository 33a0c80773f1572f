package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.StatusDot

/**
 * A pipeline (scenario): its name with Edit, Pin and Run, and its steps (flows) with how they
 * ended in its run. A step's flow opens for editing ([onEditItem]); a click on the step picks it
 * ([onStepChange]) and its Edit asks to edit that step ([onEditStep]), both with the pipeline id and
 * the step's place.
 */
@Composable
fun PipelineDetails(
    device: DeviceState,
    pipelineId: String,
    onEditItem: (String) -> Unit,
    onEditStep: (String, String) -> Unit,
    onStepChange: (String, String) -> Unit,
    onRun: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
) {
    val pipeline = device.findScenario(pipelineId)
    val run = device.pipelineRun(pipelineId)
    DetailsColumn(pipeline?.name, "This pipeline is gone.", { onEditItem(pipelineId) }, onRun, pinned, onTogglePin) { picked, pick ->
        pipeline?.items?.forEachIndexed { index, flowId ->
            DetailsStepRow(
                "Step ${index + 1}", device.findFlow(flowId)?.name ?: flowId, run?.stepStates()?.get(SlotKeyFactory.scenarioStepKey(index, flowId))?.status(), picked == "$index",
                { pick("$index"); onStepChange(pipelineId, "$index") }, { onEditItem(flowId) }, { onEditStep(pipelineId, "$index") },
            )
        }
    }
}

/** A details page: the title ([name], or [missing] when it is gone) with Edit, Pin and Run, then [steps] (the step picked here and how to pick one). */
@Composable
internal fun DetailsColumn(
    name: String?,
    missing: String,
    onEdit: () -> Unit,
    onRun: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    steps: @Composable (String?, (String) -> Unit) -> Unit,
) {
    var picked by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name ?: missing, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (name != null) {
                GhostActionButton("Edit", onClick = onEdit)
                GhostActionButton(if (pinned) "Unpin" else "Pin", onClick = onTogglePin)
                PrimaryActionButton("Run", onClick = onRun)
            }
        }
        steps(picked) { picked = it }
    }
}

/** One step: its [place] label, the [name] of what it runs (a click opens it), how it ended in the run, and Edit. */
@Composable
internal fun DetailsStepRow(place: String, name: String, state: RunState?, picked: Boolean, onPick: () -> Unit, onOpen: (() -> Unit)?, onEdit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (picked) ConductorChromeTokens.accentBg else Color.Transparent).clickable(onClick = onPick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StatusDot(shellTone(state ?: RunState.IDLE))
        Text(place, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp)
        Text(name, Modifier.weight(1f).then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier), color = ConductorChromeTokens.text, fontSize = 12.5.sp)
        Text("Edit", Modifier.clickable(onClick = onEdit), color = ConductorChromeTokens.indigo, fontSize = 11.5.sp)
    }
}
