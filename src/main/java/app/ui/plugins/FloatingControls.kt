/*
 * Draws the floating run controls: a panel with the run's status and actions, and a small chip
 * placed next to the launcher. Both read the session phase and a status frame that is rebuilt each
 * second while a run is busy. When CaptureController yields a selection, its state and phase
 * replace the live ones, and every panel action only dismisses the capture. ShellContent hosts the
 * panel and the summary or failure dialog that opens after results load. ControlsHost hosts the
 * chip inside FloatingBox, which measures itself and the chip and asks FloatingPlacement for an
 * offset near the launcher.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import app.ui.plugins.CaptureController.CaptureState
import app.ui.plugins.SessionController.SessionPhase
import ge.devtool.app.ui.shell.FloatingControls
import kotlinx.coroutines.delay

/**
 * Passed to FloatingPlacement as marginPx after conversion to pixels with the current density.
 */
private val MarginSmall: Dp = 12.dp

/**
 * Passed to FloatingPlacement as safePx, converted the same way as MarginSmall.
 */
private val MarginLarge: Dp = 24.dp

@Composable
internal fun ShellContent(
    runContext: DeviceState,
    caseLinkParams: CaseLinkParams
) {
    val appStore = caseLinkParams.scenarioStore
    val state = appStore.session.phase.collectAsState()
    val selection = rememberSelection()
    val latestState = rememberLatest(selection?.first)
    val liveState = rememberStatusFrame(appStore)
    val message = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<RunReport?>(null) }
    // With a selection, its own phase decides visibility. Without one, the session must be SHOWN
    // and a live frame must exist, so a SHOWN session before any frame keeps the panel hidden.
    PanelSurface(
        if (selection != null) selection.second == SessionPhase.SHOWN
        else readMode(state) == SessionPhase.SHOWN && liveState != null
    ) {
        // Remembered once, so the same reference fills all five action slots on every
        // recomposition.
        val dismiss = remember { CaptureController::dismiss }
        // Live actions apply only without a capture selection. Otherwise latestState keeps the
        // last selected state on screen, even after the selection turns null.
        if (selection == null && liveState != null) {
            // Rebuilt only when runContext changes. It writes the message and failure states that
            // drive the dialogs below.
            val onReport = remember(runContext) {
                { report: RunReport -> onLoaded(runContext, message, failure, report) }
            }
            ShellPanel(liveState, buildActions(appStore, liveState, onReport))
        } else {
            latestState?.let {
                ShellPanel(it, ActionSet(dismiss, dismiss, dismiss, dismiss, dismiss))
            }
        }
    }
    // Each dialog closes by clearing its own state to null.
    readMessage(message)?.let { text ->
        MessageDialog(text, { clearMessage(message) }, messageTarget(runContext))
    }
    readFailure(failure)?.let { report ->
        FailureDialog(toFailureModel(report), { clearFailure(failure) })
    }
}

@Composable
private fun ToolbarRow(
    shellState: ShellState?,
    selection: Pair<ShellState, SessionPhase>?,
    appStore: AppStore,
    tabsState: TabsState
) {
    if (shellState == null) return
    ActionButton(shellState, { onDismissRequested(selection, appStore, tabsState) })
}

@Composable
fun ControlsHost(
    tabsState: TabsState,
    caseLinkParams: CaseLinkParams
) {
    val appStore = caseLinkParams.scenarioStore
    val state = appStore.session.phase.collectAsState()
    val selection = rememberSelection()
    val hasSelection = selection != null
    // Keyed on whether a selection exists, so Home is selected once when a selection appears, not
    // on each change within it.
    LaunchedEffect(hasSelection) {
        if (selection != null) tabsState.selectScreen(Screen.Home)
    }
    val liveState = rememberStatusFrame(appStore)
    val shownState = if (selection != null) selection.first else liveState
    // Keeps the last non-null state, so the chip keeps its content when both the selection and the
    // live frame go null.
    val shellState = rememberLatest(shownState)
    // For example, with no selection, a SHOWN session and the Home screen, the chip is hidden
    // because the panel is showing. On any other screen it appears.
    val chipVisible = shownState != null && if (selection != null) {
        selection.second == SessionPhase.HIDDEN
    } else {
        readPhase(state) == SessionPhase.HIDDEN ||
            (readPhase(state) == SessionPhase.SHOWN && tabsState.screen != Screen.Home)
    }
    FloatingBox { ToolbarFrame(chipVisible, shellState, selection, appStore, tabsState) }
}

@Composable
private fun rememberSelection(): Pair<ShellState, SessionPhase>? {
    // Returns before collecting capture state when capture is disabled.
    if (!CaptureController.isEnabled) return null
    val state = CaptureController.mode.collectAsState()
    val mode = readSource(state)
    // Keyed on the mode, so present runs again only when the capture state changes.
    return remember(mode) { SelectionPresenter.present(readSource(state)) }
}

@Composable
private fun rememberStatusFrame(appStore: AppStore): ShellState? {
    val state = appStore.session.snapshot.collectAsState()
    val tickMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val busy = readShellSnapshot(state).isBusy()
    // Refresh the clock once a second while a run is in progress.
    LaunchedEffect(busy) {
        if (busy) {
            // busy is a captured val and never changes inside the loop, so the loop ends only when
            // the effect is cancelled because busy changed.
            while (busy) {
                setTickMillis(tickMillis, System.currentTimeMillis())
                delay(1000L)
            }
        }
    }
    // Keyed on the snapshot and the tick, so a new ShellState is built on every snapshot change
    // and once a second while busy.
    return remember(readShellSnapshot(state), readTickMillis(tickMillis)) {
        ShellStateFactory.create(readShellSnapshot(state), readTickMillis(tickMillis))
    }
}

private fun buildActions(
    appStore: AppStore,
    shellState: ShellState,
    notify: (RunReport) -> Unit
): ActionSet =
    ActionSet(
        hide = appStore.session::hide,
        expand = appStore.session::show,
        close = appStore.session::close,
        viewResults = { notifyFailure(shellState, notify) },
        retry = { onRetry(appStore) },
    )

private fun onLoaded(
    runContext: DeviceState,
    message: MutableState<String?>,
    failure: MutableState<RunReport?>,
    report: RunReport
) {
    // The finished runs; with none for this run there is no summary.
    val results = runContext.runHistory
    // The summary goes into the message state, which opens MessageDialog when it is non-null.
    writeMessage(message, ResultSummarizer.summarize(resultsForRun(results, report.runId)))
    // The failure dialog is used only when no summary could be made for this run.
    if (readMessage(message) == null) {
        writeFailure(failure, report)
    }
}

/**
 * The card is built from the report alone: one run in total and zero failed. With target "dev-1"
 * and run "r1" the message reads "Failed on dev-1 (r1). No report was saved for this run."
 */
private fun toFailureModel(report: RunReport): FailureCard =
    FailureCard(
        IconSet.SCENARIO,
        report.title,
        RunState.FAILED,
        0L,
        failedCount = 0,
        total = 1,
        message = "Failed on " + report.target + " (" + report.runId + "). No report was saved for this run.",
    )

// Places the content next to the launcher, in this box's coordinates.
@Composable
private fun FloatingBox(content: @Composable () -> Unit) {
    // All three values start at zero, so the first composition places the chip with zero sizes.
    // The layout callbacks then write real values, and those state writes trigger another pass.
    val offsetState = remember { mutableStateOf(IntOffset.Zero) }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val contentSizeState = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Example: launcher right edge 900, chip width 200, console from 700 to 1000. Since 900 > 700
    // and 700 < 1000, the chip's span overlaps the console, so the rect's top is raised to the
    // lower of the two tops. The rect is then shifted by the box's window position.
    val rect =
        FloatingControls.launcher?.let { launcher ->
            // Where it would reach over the run console the chip goes above it, off its buttons.
            FloatingControls.console?.takeIf { launcher.right > it.left && launcher.right - readContentSize(contentSizeState).width < it.right }?.let { launcher.copy(top = minOf(launcher.top, it.top)) } ?: launcher
        }?.translate(-readOffset(offsetState).x, -readOffset(offsetState).y)
    // Records this box's window position and size. The position is used to translate the launcher
    // rect, and the size is the parent passed to placement.
    Box(Modifier.fillMaxSize().onGloballyPositioned { captureLayout(offsetState, sizeState, it) }) {
        Box(
            Modifier
                .onSizeChanged { captureSize(contentSizeState, it) }
                .offset { computeOffset(density, rect, sizeState, contentSizeState) }
        ) {
            content()
        }
    }
}

/**
 * Used as the chip's click. With a selection it dismisses the capture. Otherwise it shows the
 * session and selects Home, which is the case where ControlsHost hides the chip.
 */
private fun onDismissRequested(
    selection: Pair<ShellState, SessionPhase>?,
    appStore: AppStore,
    tabsState: TabsState
) {
    if (selection != null) CaptureController.dismiss()
    else {
        appStore.session.show()
        tabsState.selectScreen(Screen.Home)
    }
}

private fun onRetry(appStore: AppStore) {
    // Runs again the scenario or chain the panel shows; nothing before the first run.
    appStore.session.snapshot.value.shown?.let(appStore.session::retry)
}

private fun notifyFailure(shellState: ShellState, notify: (RunReport) -> Unit) {
    // Does nothing when the shown state has no failed report.
    shellState.failedReport?.let(notify)
}

@Composable
private fun ToolbarFrame(
    visible: Boolean,
    shellState: ShellState?,
    selection: Pair<ShellState, SessionPhase>?,
    appStore: AppStore,
    tabsState: TabsState
) {
    ToolbarSurface(visible) { ToolbarRow(shellState, selection, appStore, tabsState) }
}

// Keeps the last non-null value seen across recompositions.
@Suppress("UNCHECKED_CAST")
@Composable
private fun <T> rememberLatest(value: T): T =
    remember { ValueHolder<T>() }.apply {
        if (value != null) this.value = value
    }.value as T

private fun readShellSnapshot(state: State<ShellSnapshot>): ShellSnapshot = state.value

private fun readSource(state: State<CaptureState?>): CaptureState? = state.value

private fun readTickMillis(state: MutableLongState): Long = state.longValue

private fun readPhase(state: State<SessionPhase?>): SessionPhase? = state.value

private fun readMode(state: State<SessionPhase?>): SessionPhase? = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun writeMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFailure(state: MutableState<RunReport?>): RunReport? = state.value

private fun writeFailure(state: MutableState<RunReport?>, report: RunReport?) {
    state.value = report
}

private fun clearMessage(state: MutableState<String?>) {
    state.value = null
}

private fun clearFailure(state: MutableState<RunReport?>) {
    state.value = null
}

private fun setTickMillis(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readOffset(state: MutableState<IntOffset>): IntOffset = state.value

private fun writeOffset(state: MutableState<IntOffset>, value: IntOffset) {
    state.value = value
}

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun readContentSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeContentSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun captureLayout(
    offsetState: MutableState<IntOffset>,
    sizeState: MutableState<IntSize>,
    coordinates: LayoutCoordinates
) {
    // Rounded to integers so it can be subtracted from the integer launcher rect.
    writeOffset(offsetState, coordinates.positionInWindow().round())
    writeSize(sizeState, coordinates.size)
}

private fun captureSize(
    state: MutableState<IntSize>,
    size: IntSize
) {
    writeContentSize(state, size)
}

private fun computeOffset(
    density: Density,
    rect: IntRect?,
    sizeState: MutableState<IntSize>,
    contentSizeState: MutableState<IntSize>
): IntOffset =
    FloatingPlacement.place(
        parent = readSize(sizeState),
        content = readContentSize(contentSizeState),
        launcher = rect,
        marginPx = density.run { MarginSmall.roundToPx() },
        safePx = density.run { MarginLarge.roundToPx() },
    )

/** The devices the run results are about: those the last run used, else the picked one. */
private fun messageTarget(runContext: DeviceState): String? = runContext.runHistory.let { all -> resultsForRun(all, all.lastOrNull()?.runId.orEmpty()) }
    .map { it.target }.distinct().joinToString(", ").ifEmpty { runContext.selectedDevice?.displayName }

/** The finished run [runId] among [results]. */
private fun resultsForRun(results: List<RunReport>, runId: String): List<RunReport> = results.filter { it.runId == runId }
