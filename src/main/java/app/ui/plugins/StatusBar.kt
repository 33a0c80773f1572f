package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.shell.FloatingControls
import kotlinx.coroutines.delay

/**
 * Upper bound on the run button's width; a longer label is cut with an ellipsis by the single-line
 * Text inside RunButton.
 */
private val RunButtonWidth = 360.dp

/**
 * Lays the bar out left to right: down-service lines, a flexible gap, the device info, a second
 * gap, the run block, then the "Run console" link. A non-null snapshot turns the run block into a
 * clickable button.
 */
@Composable
fun StatusBar(
    snapshot: ServiceSnapshot?,
    running: Boolean,
    serverUp: Boolean,
    relayUp: Boolean,
    branch: String = "main",
    onRunConsoleClick: () -> Unit,
    onRun: (PipelineSelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .uiId("shell.statusBar")
            .fillMaxWidth()
            .height(ConductorChromeTokens.statusBarHeight())
            .background(PillControls.barColor())
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Service lines appear only while the service is reported down.
        if (rememberDebounced(!serverUp)) {
            // Both service lines pass ok = false, so they always read "... down", for example
            // "server :<port> down".
            StatusLine(ok = false, label = "server :${AppFlavor.serverPort()}")
        }
        if (rememberDebounced(!relayUp)) {
            StatusLine(ok = false, label = "ws relay")
        }
        // The leftover width, with the picked device's name in its middle, pins the run block and "Run console" to the right edge.
        Spacer(Modifier.weight(1f))
        // Reads the store's current state on each recomposition and shows the device taken from
        // it.
        DeviceInfo(DeviceStore.state().collectAsState().value.device())
        Spacer(Modifier.weight(1f))
        // Run/Status block (right side).
        val runPhase = phase(snapshot, running)
        when (runPhase) {
            // The let body always runs here, because phase returns Trigger only for a non-null
            // snapshot.
            RunPhase.Trigger -> snapshot?.let { RunButton(snap = it, onRun = onRun) }
            RunPhase.Running -> MonoLabel("running…")
            RunPhase.Idle -> MonoLabel("idle")
        }
        // "Run console" affordance.
        Row(
            Modifier.clickable { onRunConsoleClick() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(ConductorIcons.bolt, size = 12.dp, tint = ConductorChromeTokens.indigo)
            Text("Run console", fontSize = 10.5.sp, color = ConductorChromeTokens.textDim)
        }
    }
}

@Composable
private fun StatusLine(ok: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusDot(tone = if (ok) StatusTone.Pass else StatusTone.Fail)
        Text("$label ${if (ok) "up" else "down"}", fontSize = 10.5.sp, color = ConductorChromeTokens.textDim)
    }
}

@Composable
private fun MonoLabel(text: String) {
    Text(text, fontSize = 10.5.sp, color = ConductorChromeTokens.textDim, fontFamily = AppFonts.mono)
}

/**
 * Shows the run's status dot and label, and calls onRun with the snapshot's selection on click.
 * Layout also publishes the button's window bounds into shared FloatingControls state.
 */
@Composable
private fun RunButton(snap: ServiceSnapshot, onRun: (PipelineSelection) -> Unit) {
    // Live tick so the elapsed time refreshes while running.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val running = snap.runState == RunState.RUNNING
    // Keyed on the running flag and startedAt, so a new run or a finished run restarts the effect.
    // When running is false the loop body never runs and now keeps its last value, which runLabel
    // then ignores in favour of finishedAt.
    LaunchedEffect(running, snap.startedAt) {
        while (running) {
            now = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // On every layout pass, the onGloballyPositioned step overwrites FloatingControls.launcher
    // with this button's rounded window bounds.
    Row(
        Modifier
            .uiId("shell.statusBar.run")
            .onGloballyPositioned { FloatingControls.launcher = it.boundsInWindow().roundToIntRect() }
            .widthIn(max = RunButtonWidth)
            .clickable(onClick = { onRun(snap.selection) }),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StatusDot(tone = tone(snap.runState))
        Text(
            runLabel(snap, now),
            fontSize = 10.5.sp,
            color = ConductorChromeTokens.textDim,
            fontFamily = AppFonts.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The run the status bar shows: the chain run or the scenario run, as [showsChain] picks; null before any. */
fun computeRunStatus(runContext: DeviceState): ServiceSnapshot? {
    val chain = runContext.currentChain
    val flow = runContext.currentFlow
    return when {
        // The chain wins only when showsChain agrees and a chain exists. If showsChain is true but
        // chain is null, the flow branch is tried next.
        showsChain(chain, flow) && chain != null ->
            ServiceSnapshot(chain.status(), chain.startedAt(), chain.finishedAt(), PipelineSelection.ChainRef(chain.id()), chain.name())
        // The title is the scenario's name when findScenario returns one with a name. Otherwise
        // the raw scenario id is shown.
        flow != null -> ServiceSnapshot(
            flow.status(), flow.startedAt(), flow.finishedAt(), PipelineSelection.PipelineRef(flow.scenarioId()),
            runContext.findScenario(flow.scenarioId())?.name ?: flow.scenarioId(),
        )
        else -> null
    }
}

/** The run button with a snapshot; "running…" while something runs without one; else idle. */
private fun phase(snapshot: ServiceSnapshot?, running: Boolean): RunPhase = when {
    // A snapshot takes priority over the running flag, so running = true with a snapshot still
    // shows the button, not "running…".
    snapshot != null -> RunPhase.Trigger
    running -> RunPhase.Running
    else -> RunPhase.Idle
}

/**
 * Any other RunState maps to Off, a neutral dot.
 */
private fun tone(state: RunState): StatusTone = when (state) {
    RunState.RUNNING -> StatusTone.Running
    RunState.PASSED -> StatusTone.Pass
    RunState.FAILED -> StatusTone.Fail
    else -> StatusTone.Off
}

/** "<name> · running 12s", "<name> · passed in 3s", "<name> · failed in 3s". */
private fun runLabel(snap: ServiceSnapshot, now: Long): String {
    // Running: now minus startedAt. Finished: finishedAt minus startedAt, with now standing in for
    // a null finishedAt. A null startedAt makes the span 0. Negative spans clamp to 0 before
    // integer division. Example: startedAt 10_000, now 22_500 gives 12_500 / 1000 = 12, so
    // "running 12s".
    val seconds = ((if (snap.runState == RunState.RUNNING) now else snap.finishedAt ?: now) - (snap.startedAt ?: now)).coerceAtLeast(0) / 1000
    // Any state other than these three shows the bare title, with no dot or time.
    return when (snap.runState) {
        RunState.RUNNING -> "${snap.title} \u00b7 running ${seconds}s"
        RunState.PASSED -> "${snap.title} \u00b7 passed in ${seconds}s"
        RunState.FAILED -> "${snap.title} \u00b7 failed in ${seconds}s"
        else -> snap.title
    }
}

/** [value], but true only once it has stayed true for a moment, so a short blip shows nothing. */
@Composable
private fun rememberDebounced(value: Boolean): Boolean {
    var shown by remember { mutableStateOf(false) }
    // A true value starts a 1500 ms wait before setting shown. If value turns false first, the
    // effect is cancelled and restarted, and shown is set false at once. Example: a service down
    // for 1 s and then back up never shows a line.
    LaunchedEffect(value) {
        if (value) delay(1500L)
        shown = value
    }
    // ANDing with value hides the line in the same frame value turns false, before the restarted
    // effect has reset shown.
    return shown && value
}
