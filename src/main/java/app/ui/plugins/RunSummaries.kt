/*
 * Turns a device's current chain and current scenario run into status cards and reports whether
 * anything is running. buildReports returns at most two FailureCard values, chain first, then
 * scenario, and skips the scenario card when that scenario is the chain's current slot. States,
 * logs and errors are looked up by keys that SlotKeyFactory builds from a zero-based index and a
 * name, so the same pair must be used on every lookup. Failed cards carry an onRetry callback that
 * calls the matching command in deviceState.commands, and wrapWithRetry attaches a step-level
 * retry to scenario cards that hold a slotIndex.
 */
package app.ui.plugins

fun isRunInProgress(
    deviceState: DeviceState,
    selection: PipelineSelection?
): Boolean {
    // Any RUNNING flow in flowRuns answers true at once, so the current flow's steps are only
    // checked when no tracked flow is running.
    val anyFlowRunning = deviceState.flowRuns.values.any { flow -> flow.status() == RunState.RUNNING }
    if (anyFlowRunning) {
        return true
    }
    val flow = deviceState.currentFlow
    // The `== true` turns a missing current flow into false.
    return flow?.stepStates()?.values?.any { step -> step.status() == RunState.RUNNING } == true
}

fun buildReports(
    deviceState: DeviceState
): List<FailureCard> {
    val results = mutableListOf<FailureCard>()

    // Only a running or failed chain gets a card.
    val chain = deviceState
        .currentChain
        ?.takeIf { spec -> spec.status() == RunState.RUNNING || spec.status() == RunState.FAILED }
    if (chain != null) {
        val isFailed = chain.status() == RunState.FAILED
        // A failed chain points at its first failed slot, otherwise at its current slot.
        val failureSlot = if (isFailed) {
            // Slots are scanned in order by index and name; a FAILED chain with no slot marked
            // FAILED falls back to its current slot.
            chain
                .slots()
                .withIndex()
                .firstOrNull { (slotIndex, name) ->
                    val slotKey = SlotKeyFactory.chainSlotKey(slotIndex, name)
                    chain.slotStates()[slotKey] == RunState.FAILED
                }
                ?.let { (slotIndex, name) -> slotIndex to name }
                ?: chain.currentSlotIndex() to chain.currentSlotRef()
        } else {
            chain.currentSlotIndex() to chain.currentSlotRef()
        }
        val slotIndex = failureSlot.first
        val slotName = failureSlot.second
        // The "flow::" prefix is tested before the NameRules checks, and any name matching none of
        // the branches is looked up as a scenario id.
        val failedFlowName = when {
            slotName == null -> null
            slotName.startsWith("flow::") -> {
                deviceState.findFlow(slotName.removePrefix("flow::"))?.name
            }
            // The project keeps no names for steps written in a chain itself.
            NameRules.isPlainName(slotName) -> null
            NameRules.isChainKey(slotName) -> deviceState.findChain(slotName.removePrefix("chain::"))?.name
            else -> deviceState.findScenario(slotName)?.name
        }
        val message = if (isFailed) {
            buildString {
                append("Chain ")
                append(if (failedFlowName != null) "failed at \"$failedFlowName\"" else "failed")
                // The slot index is zero-based, so index 2 of 5 slots reads "(slot 3 / 5).".
                append(" (slot ${slotIndex + 1} / ${chain.slots().size}).")
                // With no slot name there is no key, so the logs are empty and the log section is
                // left out.
                val logKey = slotName?.let { name ->
                    SlotKeyFactory.chainSlotKey(slotIndex, name)
                }
                val logs =
                    logKey
                        ?.let { key -> chain.slotLogs()[key] }
                        .orEmpty()
                // Only the last 20 lines are kept; shorter logs are shown whole.
                val lastLogLines = logs.takeLast(20)
                if (lastLogLines.isNotEmpty()) {
                    append("\n\nLast log lines:\n")
                    append(lastLogLines.joinToString("\n"))
                }
            }
        } else {
            null
        }
        val errorDetail = if (isFailed && slotName != null) {
            chain.slotErrors()[SlotKeyFactory.chainSlotKey(slotIndex, slotName)]
        } else {
            null
        }
        // This counts every FAILED slot in the chain, not just the reported one.
        val failedCount = chain.slotStates().values.count { status -> status == RunState.FAILED }
        // A running chain card has no message, error detail or retry callback.
        results +=
            FailureCard(
                type = IconSet.CHAIN,
                title = chain.name(),
                state = if (isFailed) RunState.FAILED else RunState.RUNNING,
                startedAt = chain.startedAt(),
                finishedAt = chain.finishedAt(),
                currentIndex = slotIndex + 1,
                total = chain.slots().size,
                stepName = failedFlowName,
                blockedCount = chain.blockedCount(),
                failedCount = failedCount,
                message = message,
                errorDetail = errorDetail,
                presetId = chain.id(),
                onRetry = if (isFailed) {
                    { invokeChainHook(deviceState, chain) }
                } else {
                    null
                }
            )
    }

    val flow = deviceState.currentFlow
    // An unknown scenario id gives a null spec, and then the item list is empty.
    val flowSpec = flow?.let { detail ->
        deviceState.findScenario(detail.scenarioId())
    }
    val flowItems = flowSpec?.items.orEmpty()
    // This set holds item names, not keys, for steps whose state is FAILED.
    val failedFlowKeys = flow?.let { detail ->
        flowItems
            .indices
            .mapNotNull { flowIndex ->
                val key = SlotKeyFactory.scenarioStepKey(flowIndex, flowItems[flowIndex])
                if (detail.stepStates()[key]?.status() == RunState.FAILED) {
                    flowItems[flowIndex]
                } else {
                    null
                }
            }.toSet()
    }.orEmpty()
    val stillRunning = flow?.stepStates()?.values?.any { binding ->
        binding.status() == RunState.RUNNING
    } == true
    // A flow is only reported failed once no step is running: with step 1 FAILED and step 2
    // RUNNING it still gets a running card.
    val flowFailed = !stillRunning &&
        (failedFlowKeys.isNotEmpty() || flow?.status() == RunState.FAILED)
    // A scenario that is the chain's current slot is already shown by the chain card.
    val alreadyCoveredByChain = chain != null && flow?.scenarioId() == chain.currentSlotRef()

    if (flow != null && (stillRunning || flowFailed) && !alreadyCoveredByChain) {
        val totalSteps = flowItems.size
        // The first FAILED step wins; otherwise the current step is used, and a negative current
        // step is clamped to 0.
        val failingStepIndex = indexOfFailedStep(flowItems, flow.stepStates())
        val failingStep = failingStepIndex?.let { index ->
            flow.stepStates()[SlotKeyFactory.scenarioStepKey(index, flowItems[index])]
        }
        val currentStepIndex =
            failingStepIndex
                ?: flow
                    .currentStep()
                    .coerceAtLeast(0)
        // The name is null when the index is past the item list, as it always is for an empty
        // list, or when no flow matches that item.
        val currentStepName = flowItems
            .getOrNull(currentStepIndex)
            ?.let { flowId ->
                deviceState.findFlow(flowId)?.name
            }
        val blockedCount = flow.stepStates().values.count { binding ->
            binding.status() == RunState.BLOCKED
        }
        val failedCount = flow.stepStates().values.count { binding -> binding.status() == RunState.FAILED }
        val message = if (flowFailed) {
            buildString {
                append("Scenario ")
                append(if (currentStepName != null) "failed at \"$currentStepName\"" else "failed")
                // A scenario with no items gets no step counter.
                if (totalSteps > 0) {
                    append(" (step ${currentStepIndex + 1} / $totalSteps).")
                }
                val stepMessage = failingStep?.message()?.takeIf { messageText -> messageText.isNotBlank() }
                val flowMessage = flow.message().takeIf { messageText -> messageText.isNotBlank() }
                // The step's message comes before the flow's message, and blank messages are
                // skipped.
                listOfNotNull(stepMessage, flowMessage).forEach { messageText ->
                    append("\n\n")
                    append(messageText)
                }
                val outputLines = failingStep
                    ?.outputLines()
                    .orEmpty()
                    .takeLast(20)
                if (outputLines.isNotEmpty()) {
                    append("\n\nLast output lines:\n")
                    append(outputLines.joinToString("\n"))
                }
            }
        } else {
            null
        }
        // The title falls back to the scenario id, and slotIndex is set only when a step failed,
        // which wrapWithRetry needs to offer a step retry.
        results +=
            FailureCard(
                type = IconSet.SCENARIO,
                title = flowSpec?.name ?: flow.scenarioId(),
                state = if (flowFailed) RunState.FAILED else RunState.RUNNING,
                startedAt = flow.startedAt(),
                finishedAt = flow.finishedAt(),
                currentIndex = currentStepIndex + 1,
                total = totalSteps,
                stepName = currentStepName,
                blockedCount = blockedCount,
                failedCount = failedCount,
                message = message,
                errorDetail = failingStep?.errorDetail(),
                presetId = flow.scenarioId(),
                slotIndex = failingStepIndex,
                onRetry = if (flowFailed) {
                    { invokeScenarioHook(deviceState, flow) }
                } else {
                    null
                }
            )
    }

    return results
}

/**
 * Returns the first index whose binding is FAILED; items with no binding are skipped, and null
 * means none failed.
 */
fun indexOfFailedStep(
    flowItems: List<String>,
    bindingsMap: Map<String, BindingItem>
): Int? = flowItems.indices.firstOrNull { flowIndex ->
    val status =
        bindingsMap[SlotKeyFactory.scenarioStepKey(flowIndex, flowItems[flowIndex])]?.status()
    status == RunState.FAILED
}

fun wrapWithRetry(
    deviceState: DeviceState,
    failure: FailureCard
): ActionResult {
    val slotIndex = failure.slotIndex
    // Only scenario cards that carry a failed-step index get a result with a step retry; every
    // other card gets the plain result.
    return if (failure.type == IconSet.SCENARIO && slotIndex != null) {
        val flow = ActionHelpers.scenarioFor(deviceState, failure.presetId)
        ActionHelpers.resultFor(deviceState, flow, {
            invokeRetryHook(deviceState, failure, slotIndex)
        })
    } else {
        ActionHelpers.resultFor(deviceState)
    }
}

/**
 * Retries the whole chain by its id.
 */
private fun invokeChainHook(deviceState: DeviceState, chain: ChainSpec) {
    deviceState
        .commands
        .retryChain
        .invoke(chain.id())
}

/**
 * Retries the whole scenario by its id.
 */
private fun invokeScenarioHook(deviceState: DeviceState, flow: FlowDetail) {
    deviceState
        .commands
        .retryScenario
        .invoke(flow.scenarioId())
}

private fun invokeRetryHook(
    deviceState: DeviceState,
    failure: FailureCard,
    slotIndex: Int
) {
    // For scenario cards presetId is the scenario id, and slotIndex is the zero-based index of the
    // failed step.
    deviceState
        .commands
        .retryStep
        .invoke(failure.presetId, slotIndex)
}
