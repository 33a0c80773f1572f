package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer

/**
 * The open project's run session: takes queued runs ([PendingReport]), runs their scenarios and
 * chains on the target devices one after another, and keeps the current scenario and chain run
 * ([currentFlow], [currentChain]), each flow's latest record ([flowRuns]) and the finished runs
 * ([history]). The steps themselves go to the device through [FlowDriver]. [phase] is whether the
 * floating run panel is shown, folded into its chip, or closed (null).
 */
class SessionController(private val store: AppStore, private val historyFile: File) {
    enum class SessionPhase { SHOWN, HIDDEN }

    private val scope = supervisedScope(Dispatchers.Default)
    private var job: Job? = null

    /** The device the last run went to; retries go there too. */
    private var lastDevice: ConnectedDevice? = null

    /** The run the records now being made belong to: one queued run, or one retry. */
    private var runId = ""

    /** A flow's text to run in place of its file while a strength check runs a mutation (flow id to file). */
    private var mutant: Pair<String, java.io.File>? = null

    /** Whether a strength check runs: its runs stay out of the history and the recent list. */
    private var checking = false

    private val mutablePhase = MutableStateFlow<SessionPhase?>(null)
    private val mutableFlow = MutableStateFlow<FlowDetail?>(null)
    private val mutableChain = MutableStateFlow<ChainSpec?>(null)
    private val mutableFlowRuns = MutableStateFlow<Map<String, BindingItem>>(emptyMap())
    private val historySerializer = ListSerializer(RunReport.serializer())
    private val mutableHistory = MutableStateFlow(
        runCatching { PrettyJson.decodeFromString(historySerializer, historyFile.readText()) }.getOrDefault(emptyList()),
    )
    private val mutableBusy = MutableStateFlow(false)
    private val mutableRequest = MutableStateFlow<PendingReport?>(null)
    private val mutableStepMode = MutableStateFlow(false)
    private val mutableWaitingStep = MutableStateFlow<String?>(null)
    private val nextSteps = MutableStateFlow(0)

    val phase: StateFlow<SessionPhase?> = mutablePhase.asStateFlow()
    val currentFlow: StateFlow<FlowDetail?> = mutableFlow.asStateFlow()
    val currentChain: StateFlow<ChainSpec?> = mutableChain.asStateFlow()
    val flowRuns: StateFlow<Map<String, BindingItem>> = mutableFlowRuns.asStateFlow()

    /** Finished scenario and chain runs, newest last. */
    val history: StateFlow<List<RunReport>> = mutableHistory.asStateFlow()

    /** The session for the floating run panel: what runs or ran last, and the last queued run. */
    val snapshot: StateFlow<ShellSnapshot> =
        combine(mutableBusy, mutableRequest, mutableFlow, mutableChain, mutableHistory) { busy, request, flow, chain, history ->
            // The last run's failed record, for Results, else its last one.
            val last = history.lastOrNull { it.runId == history.lastOrNull()?.runId && it.state == RunState.FAILED } ?: history.lastOrNull()
            when {
                showsChain(chain, flow) -> ShellSnapshot(busy, request, chain!!.name(), chain.status(), chain.currentSlotIndex() + 1, chain.slots().size, chain.startedAt(), chain.finishedAt(), last, "chain" to chain.id())
                flow != null -> ShellSnapshot(
                    busy, request, store.scenarios.value.firstOrNull { it.id == flow.scenarioId() }?.name ?: flow.scenarioId(), flow.status(),
                    flow.currentStep() + 1, store.scenarios.value.firstOrNull { it.id == flow.scenarioId() }?.items?.size ?: 0,
                    flow.startedAt(), flow.finishedAt(), last, "scenario" to flow.scenarioId(),
                )
                else -> ShellSnapshot(busy, request, lastReport = history.lastOrNull())
            }
        }.stateIn(scope, SharingStarted.Eagerly, ShellSnapshot())

    fun isBusy(): Boolean = job?.isActive == true

    /** The flow step a step-by-step run waits at, until [nextStep]. */
    val waitingStep: StateFlow<String?> = mutableWaitingStep.asStateFlow()

    /** Step by step: while [on], each flow step waits for [nextStep] before it runs; off lets a waiting run go on. */
    fun stepByStep(on: Boolean) {
        mutableStepMode.value = on
    }

    fun nextStep() = nextSteps.update { it + 1 }

    private suspend fun awaitStep(step: String) {
        if (!mutableStepMode.value) return
        val asked = nextSteps.value
        mutableWaitingStep.value = step
        try {
            combine(mutableStepMode, nextSteps) { on, next -> !on || next != asked }.first { it }
        } finally {
            mutableWaitingStep.value = null
        }
    }

    /** Runs flow [flowId] alone on [device] (the editor's Live mode), into [flowRuns]. False while another run is going. */
    @Synchronized
    fun runUnit(flowId: String, device: ConnectedDevice): Boolean {
        if (isBusy()) return false
        lastDevice = device
        job = track(scope.launch { runId = newRunId(); AnimationScaleStore.whileOff(device) { runFlow(flowId, device) } })
        return true
    }

    /**
     * Starts [report]: each of its scenarios and chains ("scenario" or "chain" to id) on each
     * target in turn, a failed one not stopping the next unless the report says so, each within
     * its time limit. The first failed scenario and chain run stay the current ones once it ends.
     * False while another run is going or when there is nothing to run or nothing to run it on.
     */
    @Synchronized
    fun enqueue(report: PendingReport): Boolean {
        if (isBusy() || report.refs.isEmpty() || report.targets.isEmpty()) return false
        mutablePhase.value = SessionPhase.SHOWN
        mutableRequest.value = report
        job = track(scope.launch {
            runId = newRunId()
            val before = mutableFlow.value to mutableChain.value
            var keptFlow: FlowDetail? = null
            var keptChain: ChainSpec? = null
            var stopped = false
            for (device in report.targets) {
                if (stopped) break
                lastDevice = device
                AnimationScaleStore.whileOff(device) {
                    for ((kind, id) in report.refs) {
                        if (stopped) break
                        if (runRef(kind, id, device, report.timeoutSeconds)) continue
                        keptFlow = keptFlow ?: mutableFlow.value?.takeIf { it.status() == RunState.FAILED && it !== before.first }
                        keptChain = keptChain ?: mutableChain.value?.takeIf { it.status() == RunState.FAILED && it !== before.second }
                        stopped = report.stopOnFailure
                    }
                }
            }
            if (keptFlow != null || keptChain != null) {
                mutableFlow.value = keptFlow ?: before.first
                mutableChain.value = keptChain ?: before.second
            }
        })
        return true
    }

    /**
     * A strength check of the unit, scenario or chain [id] on [device], followed by [checks]: runs it
     * as written, then once for each mutation of its flows (one step left out) through the same run
     * path; a mutation the run fails on is caught. False while another run is going, or when the
     * plan gate keeps strength checks closed.
     */
    @Synchronized
    fun check(mode: ScenarioEditor.Mode, id: String, device: ConnectedDevice, checks: ScenarioEditor): Boolean {
        if (isBusy() || !PluginPolicy.allowsPlan()) return false
        mutablePhase.value = SessionPhase.SHOWN
        lastDevice = device
        checks.begin(mode, id)
        val run: suspend () -> Boolean = when (mode) {
            ScenarioEditor.Mode.UNIT -> { { runFlow(id, device).status() == RunState.PASSED } }
            ScenarioEditor.Mode.SCENARIO -> { { runScenario(id, device, 0) } }
            ScenarioEditor.Mode.CHAIN -> { { runChain(id, device) } }
        }
        job = track(scope.launch {
            runId = newRunId()
            checking = true
            try {
                AnimationScaleStore.whileOff(device) {
                    checks.measure("As written")
                    if (!run()) return@whileOff checks.measured("The run fails as written: fix it before measuring it.")
                    for (flow in flowsOf(mode, id, emptySet()).distinct().mapNotNull { f -> store.units.value.firstOrNull { it.id == f } }) {
                        val lines = flow.file.readLines()
                        val steps = lines.indices.filter { lines[it].isNotBlank() && !lines[it].trim().startsWith("#") }
                        steps.forEachIndexed { number, index ->
                            val name = "${flow.name} without step ${number + 1} (${lines[index].trim()})"
                            checks.measure(name)
                            val file = java.io.File.createTempFile("mutant", ".ds").apply { writeText(lines.filterIndexed { i, _ -> i != index }.joinToString("\n")) }
                            mutant = flow.id to file
                            val caught = try { !run() } finally { mutant = null; file.delete() }
                            checks.measured((if (caught) "Caught: " else "Missed: ") + name)
                        }
                    }
                }
            } finally {
                checking = false
                checks.finish()
            }
        })
        return true
    }

    /** The flows unit, scenario or chain [id] runs ([visited] keeps a chain from taking itself in). */
    private fun flowsOf(mode: ScenarioEditor.Mode, id: String, visited: Set<String>): List<String> = when (mode) {
        ScenarioEditor.Mode.UNIT -> listOf(id)
        ScenarioEditor.Mode.SCENARIO -> store.scenarios.value.firstOrNull { it.id == id }?.items.orEmpty()
        ScenarioEditor.Mode.CHAIN -> store.chains.value.firstOrNull { it.id == id && id !in visited }?.members.orEmpty().flatMap { link ->
            when {
                link.startsWith("flow::") -> listOf(link.removePrefix("flow::"))
                NameRules.isChainKey(link) -> flowsOf(mode, link.removePrefix("chain::"), visited + id)
                NameRules.isPlainName(link) -> emptyList()
                else -> flowsOf(ScenarioEditor.Mode.SCENARIO, link, visited)
            }
        }
    }

    /** Runs again what the panel shows ("scenario" or "chain" to id). */
    fun retry(ref: Pair<String, String>) = if (ref.first == "chain") retryChain(ref.second) else retryScenario(ref.second)

    /** One scenario or chain of a run on [device]; past [limitSeconds] (when above 0) it stops as failed. */
    private suspend fun runRef(kind: String, id: String, device: ConnectedDevice, limitSeconds: Int? = null): Boolean {
        val run: suspend () -> Boolean = { if (kind == "chain") runChain(id, device) else runScenario(id, device, 0) }
        if (limitSeconds == null || limitSeconds <= 0) return run()
        return withTimeoutOrNull(limitSeconds * 1000L) { run() } ?: false.also {
            val message = "Stopped at the time limit (${limitSeconds}s)."
            val now = System.currentTimeMillis()
            val stopped = { record: BindingItem -> if (record.status() == RunState.RUNNING) BindingItem(RunState.FAILED, message) else record }
            mutableFlowRuns.update { runs -> runs.mapValues { stopped(it.value) } }
            mutableFlow.value?.takeIf { it.status() == RunState.RUNNING }?.let { run ->
                mutableFlow.value = run.copy(status = RunState.FAILED, stepStates = run.stepStates().mapValues { stopped(it.value) }, finishedAt = now, message = message)
                record("scenario", run.scenarioId(), store.scenarios.value.firstOrNull { it.id == run.scenarioId() }?.name ?: run.scenarioId(), device, RunState.FAILED, run.startedAt() ?: now)
            }
            mutableChain.value?.takeIf { it.status() == RunState.RUNNING }?.let { run ->
                ActiveLinkHolder.publish(null)
                val slots = run.slotStates().mapValues { if (it.value == RunState.RUNNING) RunState.FAILED else it.value }
                mutableChain.value = run.copy(status = RunState.FAILED, slotStates = slots, finishedAt = now)
                record("chain", run.id(), run.name(), device, RunState.FAILED, run.startedAt() ?: now)
            }
        }
    }

    /** Runs scenario [id] again from its first step. */
    fun retryScenario(id: String) = again { runScenario(id, it, 0) }

    /** Runs scenario [id] again from step [index], keeping the steps before it as they ended. */
    fun retryStep(id: String, index: Int) = again { runScenario(id, it, index) }

    /** Runs chain [id] again from its first link. */
    fun retryChain(id: String) = again { runChain(id, it) }

    fun show() {
        mutablePhase.value = SessionPhase.SHOWN
    }

    fun hide() {
        if (mutablePhase.value != null) mutablePhase.value = SessionPhase.HIDDEN
    }

    /** Closes the panel; a finished run's cards go with it. */
    fun close() {
        mutablePhase.value = null
        if (!isBusy()) {
            mutableFlow.value = null
            mutableChain.value = null
        }
    }

    @Synchronized
    private fun again(run: suspend (ConnectedDevice) -> Boolean) {
        val device = lastDevice ?: return
        if (isBusy()) return
        mutablePhase.value = SessionPhase.SHOWN
        job = track(scope.launch { runId = newRunId(); AnimationScaleStore.whileOff(device) { run(device) } })
    }

    private fun track(run: Job): Job {
        mutableBusy.value = true
        run.invokeOnCompletion { mutableBusy.value = isBusy() }
        return run
    }

    /** Runs scenario [id]'s flows from step [from]; true when every step passed. */
    private suspend fun runScenario(id: String, device: ConnectedDevice, from: Int): Boolean {
        val scenario = store.scenarios.value.firstOrNull { it.id == id } ?: return false
        val steps = scenario.items
        val start = from.coerceIn(0, steps.size)
        // A step retry keeps the earlier steps' records of the run it retries.
        val kept = mutableFlow.value?.takeIf { start > 0 && it.scenarioId() == id }?.stepStates().orEmpty()
            .filterKeys { key -> steps.indices.take(start).any { SlotKeyFactory.scenarioStepKey(it, steps[it]) == key } }
        val startedAt = System.currentTimeMillis()
        var run = FlowDetail(id, RunState.RUNNING, kept, start, startedAt)
        mutableFlow.value = run
        var failed = false
        for (index in start until steps.size) {
            val key = SlotKeyFactory.scenarioStepKey(index, steps[index])
            if (failed) {
                run = run.copy(stepStates = run.stepStates() + (key to BindingItem(RunState.BLOCKED)))
                continue
            }
            run = run.copy(stepStates = run.stepStates() + (key to BindingItem(RunState.RUNNING)), currentStep = index)
            mutableFlow.value = run
            val record = runFlow(steps[index], device)
            failed = record.status() == RunState.FAILED
            run = run.copy(stepStates = run.stepStates() + (key to record))
            mutableFlow.value = run
        }
        val state = if (failed) RunState.FAILED else RunState.PASSED
        run = run.copy(status = state, finishedAt = System.currentTimeMillis())
        mutableFlow.value = run
        record("scenario", id, scenario.name, device, state, startedAt, steps.mapIndexedNotNull { index, flowId ->
            run.stepStates()[SlotKeyFactory.scenarioStepKey(index, flowId)]?.let {
                RunHistory.Event("e${index + 1}", "Step ${index + 1}: ${store.units.value.firstOrNull { unit -> unit.id == flowId }?.name ?: flowId}", it.status(), it.outputLines(), "flow:$flowId")
            }
        })
        return !failed
    }

    /** Runs chain [id]'s links in order, stopping at the first that fails; true when all passed. */
    private suspend fun runChain(id: String, device: ConnectedDevice): Boolean {
        val chain = store.chains.value.firstOrNull { it.id == id } ?: return false
        val startedAt = System.currentTimeMillis()
        var run = ChainSpec(chain.id, chain.name, RunState.RUNNING, chain.members, startedAt = startedAt)
        mutableChain.value = run
        var failed = false
        chain.members.forEachIndexed { index, link ->
            val key = SlotKeyFactory.chainSlotKey(index, link)
            if (failed) {
                run = run.copy(slotStates = run.slotStates() + (key to RunState.BLOCKED))
                return@forEachIndexed
            }
            run = run.copy(slotStates = run.slotStates() + (key to RunState.RUNNING), currentSlotIndex = index)
            mutableChain.value = run
            ActiveLinkHolder.publish(LinkState.RunStep(link.takeIf(NameRules::isChainKey), LinkState.Slot(key, chain.name)))
            val record = runLink(link, device, setOf(chain.id))
            failed = record.status() == RunState.FAILED
            run = run.copy(
                slotStates = run.slotStates() + (key to record.status()),
                slotLogs = run.slotLogs() + (key to record.outputLines()),
                slotErrors = if (failed) run.slotErrors() + (key to (record.errorDetail() ?: record.message())) else run.slotErrors(),
            )
            mutableChain.value = run
        }
        ActiveLinkHolder.publish(null)
        val state = if (failed) RunState.FAILED else RunState.PASSED
        mutableChain.value = run.copy(status = state, finishedAt = System.currentTimeMillis())
        record("chain", chain.id, chain.name, device, state, startedAt, chain.members.mapIndexedNotNull { index, link ->
            val key = SlotKeyFactory.chainSlotKey(index, link)
            val id = link.substringAfter("::")
            val (name, ref) = when {
                link.startsWith("flow::") -> store.units.value.firstOrNull { it.id == id }?.name to "flow:$id"
                NameRules.isChainKey(link) -> store.chains.value.firstOrNull { it.id == id }?.name to "chain:$id"
                NameRules.isPlainName(link) -> "(inline)" to null
                else -> store.scenarios.value.firstOrNull { it.id == link }?.name to "pipeline:$link"
            }
            run.slotStates()[key]?.let { RunHistory.Event("e${index + 1}", "Link ${index + 1}: ${name ?: link}", it, run.slotLogs()[key].orEmpty(), ref) }
        })
        return !failed
    }

    /** One chain link: a flow, a scenario, or a chain inside it ([visited] stops a chain from running itself). */
    private suspend fun runLink(link: String, device: ConnectedDevice, visited: Set<String>): BindingItem = when {
        link.startsWith("flow::") -> runFlow(link.removePrefix("flow::"), device)
        NameRules.isChainKey(link) -> {
            val inner = store.chains.value.firstOrNull { it.id == link.removePrefix("chain::") }
            when {
                inner == null -> BindingItem(RunState.FAILED, "The chain is gone.")
                inner.id in visited -> BindingItem(RunState.FAILED, "The chain \"${inner.name}\" contains itself.")
                else -> {
                    val lines = mutableListOf<String>()
                    var result = BindingItem(RunState.PASSED)
                    for (member in inner.members) {
                        result = runLink(member, device, visited + inner.id)
                        lines += result.outputLines()
                        if (result.status() == RunState.FAILED) break
                    }
                    result.copy(outputLines = lines)
                }
            }
        }
        // A step written in the chain itself holds nothing a device can run.
        NameRules.isPlainName(link) -> BindingItem(RunState.BLOCKED, "An inline step has nothing to run.")
        else -> {
            val passed = runScenario(link, device, 0)
            val steps = mutableFlow.value?.stepStates().orEmpty().values
            BindingItem(
                if (passed) RunState.PASSED else RunState.FAILED,
                steps.firstOrNull { it.status() == RunState.FAILED }?.message().orEmpty(),
                steps.flatMap { it.outputLines() },
                steps.firstOrNull { it.status() == RunState.FAILED }?.errorDetail(),
            )
        }
    }

    private suspend fun runFlow(flowId: String, device: ConnectedDevice): BindingItem {
        val flow = store.units.value.firstOrNull { it.id == flowId }
        mutableFlowRuns.update { it + (flowId to BindingItem(RunState.RUNNING)) }
        val record = if (flow == null) {
            BindingItem(RunState.FAILED, "The flow is gone.")
        } else {
            val file = mutant?.takeIf { it.first == flowId }?.second ?: flow.file
            runCatching { FlowDriver.run(flow.copy(file = file), device, AnimationScaleStore.animationsState.value, RunSettingsStore.uiState().value.waitTimeoutMs ?: 10_000, ::awaitStep) }
                .onFailure { if (it is CancellationException) throw it else AppLogger.w(TAG, "The run of ${flow.name} broke off", it) }
                .getOrElse { BindingItem(RunState.FAILED, "The run broke off.", errorDetail = it.message) }
        }
        mutableFlowRuns.update { it + (flowId to record) }
        return record
    }

    /** Keeps a finished run (not a strength check's) in the history, and its scenario or chain ([kind], [id]) in the recent list. */
    private fun record(kind: String, id: String, title: String, device: ConnectedDevice, state: RunState, startedAt: Long, events: List<RunHistory.Event> = emptyList()) {
        if (checking) return
        val report = RunReport(runId, title, device.displayName, state, startedAt, System.currentTimeMillis(), events)
        mutableHistory.update { it + report }
        runCatching { historyFile.parentFile?.mkdirs(); historyFile.writeText(PrettyJson.encodeToString(historySerializer, mutableHistory.value)) }
            .onFailure { AppLogger.e(TAG, "Couldn't save the run history", it) }
        AnalyticsLogger.log("runs", if (kind == "chain") EntryKind.CHAIN else EntryKind.SCENARIO, id)
    }

    private fun newRunId() = UUID.randomUUID().toString().take(8)

    private companion object {
        const val TAG = "RunSession"
    }
}

/**
 * Whether the run panel and the status bar show [chain] rather than [flow]: a running chain, or
 * one that ended after the scenario run started (a scenario run inside it is the chain's).
 */
fun showsChain(chain: ChainSpec?, flow: FlowDetail?): Boolean =
    chain != null && (flow == null || chain.status() == RunState.RUNNING || (chain.finishedAt() ?: 0) >= (flow.startedAt() ?: 0))
