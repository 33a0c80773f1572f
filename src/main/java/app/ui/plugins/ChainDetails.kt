package app.ui.plugins

import androidx.compose.runtime.Composable

/**
 * A chain: its name with Edit, Pin and Run, and its links with how they ended in its run. A
 * link's flow opens for editing, a scenario or chain link opens that pipeline or chain; a click on
 * a link picks it ([onStepChange]) and its Edit asks to edit it ([onEditStep]), by its place.
 */
@Composable
fun ChainDetails(
    device: DeviceState,
    chainId: String,
    onOpenPipeline: (String) -> Unit,
    onOpenChain: (String) -> Unit,
    onEditItem: (String) -> Unit,
    onEditStep: (String) -> Unit,
    onStepChange: (String) -> Unit,
    onRun: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
) {
    val chain = device.findChain(chainId)
    val run = device.currentChain?.takeIf { it.id() == chainId }
    DetailsColumn(chain?.name, "This chain is gone.", { onEditItem(chainId) }, onRun, pinned, onTogglePin) { picked, pick ->
        chain?.members?.forEachIndexed { index, link ->
            val (name, open) = when {
                link.startsWith("flow::") -> link.removePrefix("flow::").let { id -> (device.findFlow(id)?.name ?: id) to { onEditItem(id) } }
                NameRules.isPlainName(link) -> "(inline)" to null
                NameRules.isChainKey(link) -> link.removePrefix("chain::").let { id -> (device.findChain(id)?.name ?: id) to { onOpenChain(id) } }
                else -> (device.findScenario(link)?.name ?: link) to { onOpenPipeline(link) }
            }
            DetailsStepRow(
                "Link ${index + 1}", name, run?.slotStates()?.get(SlotKeyFactory.chainSlotKey(index, link)), picked == "$index",
                { pick("$index"); onStepChange("$index") }, open, { onEditStep("$index") },
            )
        }
    }
}
