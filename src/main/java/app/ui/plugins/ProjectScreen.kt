/*
 * Subscribes to the application store, the chain store and the optional panel and theme flows, so
 * that any emission recomposes the caller. Bundles the current values, together with one command
 * set, into a DeviceState. The commands are lambdas that turn UI intents into calls on appStore.
 * They are built once per store instance, so they read current data through `.value` when they run
 * rather than through the snapshots collected here. The delete commands share notifyDeleted for
 * undo, and toggleSelection relies on collectChainUnits to walk nested chains.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * panelState and theme may be null. In that case the reports, report and summary values come from
 * local flows that never change, so they stay an empty list, null and null.
 */
@Composable
fun rememberScreenState(
    appStore: AppStore,
    chainStore: ChainStore,
    panelState: PanelState? = null,
    theme: ScreenTheme? = null,
): DeviceState {
    // Each delegate is read when DeviceState is built at the end. A new value in any of these
    // flows therefore recomposes this function and returns a fresh DeviceState.
    val units by appStore.units.collectAsState()
    val folders by appStore.folders.collectAsState()
    val scenarios by appStore.scenarios.collectAsState()
    val entries by appStore.entries.collectAsState()
    val chains by appStore.chains.collectAsState()
    val modules by appStore.modules.collectAsState()
    val bindings by appStore.bindings.collectAsState()
    val settings by appStore.settings.collectAsState()
    val settingsMap by appStore.settingsMap.collectAsState()
    val options by appStore.options.collectAsState()
    val config by appStore.config.collectAsState()
    val listItems by appStore.listItems.collectAsState()
    val viewState by appStore.viewState.collectAsState()
    val devices by appStore.devices.collectAsState()
    val tags by appStore.tags.collectAsState()
    val enabled by appStore.enabled.collectAsState()
    val selectedDevice by appStore.selectedDevice.collectAsState()
    val filters by appStore.filters.collectAsState()
    // The fallback flows are wrapped in remember so the same MutableStateFlow survives
    // recomposition. Without it, every recomposition would create a new flow and collectAsState
    // would resubscribe to it.
    val reports by (panelState?.reports ?: remember { MutableStateFlow(emptyList<ReportState>()) }).collectAsState()
    val report by (panelState?.report ?: remember { MutableStateFlow<ReportState?>(null) }).collectAsState()
    val summary by (theme?.summary ?: remember { MutableStateFlow<SummaryState?>(null) }).collectAsState()
    // detail and ready come from chainStore, not appStore. These are the only collected values
    // taken from that store.
    val detail by chainStore.detail.collectAsState()
    val ready by chainStore.ready.collectAsState()
    // These flows live on holders nested inside appStore (editor, rowState, linkState, session,
    // presetStore) rather than on the store itself.
    val progress by appStore.editor.progress.collectAsState()
    val paths by appStore.editor.pathState.paths.collectAsState()
    val rows by appStore.rowState.rows.collectAsState()
    val links by appStore.linkState.links.collectAsState()
    val flowRuns by appStore.session.flowRuns.collectAsState()
    val currentFlow by appStore.session.currentFlow.collectAsState()
    val currentChain by appStore.session.currentChain.collectAsState()
    val runHistory by appStore.session.history.collectAsState()
    val triggers by appStore.presetStore.presets.collectAsState()
    val writes by appStore.editor.writes.collectAsState()

    // Keyed on appStore, so the commands are rebuilt only when the store instance changes. Because
    // the lambdas outlive recompositions, each one reads appStore's flows through `.value` when
    // called and never the delegated snapshots above.
    val commands = remember(appStore) {
        // moveScenarios first moves the items. It then asks conflictingScenarioNames about the
        // scenario list as it stands after the move, matching by label, and passes the result to
        // warnNotMoved.
        val unitActions = UnitActions(
            createUnit = { name, folder, module -> appStore.createUnit(name, folder, module).id },
            editField = appStore::editField,
            clearField = appStore::clearField,
            moveScenarios = { list, folder -> appStore.moveItemsTo(list, folder); MoveWarnings.warnNotMoved("scenario", "folder", MoveWarnings.conflictingScenarioNames(appStore.scenarios.value, list, { preset -> preset.label }, folder)) },
        )
        // Project-level actions are built by createActions from the same store and passed through
        // unchanged as projectActions.
        val projectActions = createActions(appStore)
        // copyUnit falls back to the id as name and 0 as duration when the unit is missing.
        // createChain takes the explicit module, else the folder's defaultValue, else the selected
        // or first module. It adds a "Default" module only when nothing is selected and no modules
        // exist. hostFlow resolves in a different order: folder default, explicit module,
        // selection, first module, then "Default". dismiss and lock make the same setFlag(id,
        // true) call, and disconnectFile and disconnectSource both call setActive(id).
        // createModule returns null for blank text, otherwise the id of the last module whose name
        // equals the trimmed text. The drop handlers ignore places that are not integers.
        CommandBindings.wrap(CommandSet(
            deleteUnit = { id -> appStore.deleteItem(id) },
            deleteFolder = { id -> appStore.deleteItem(id, true) },
            deleteScenario = { id -> appStore.deleteItem(id, isScenario = true) },
            copyUnit = { id -> val unit = appStore.units.value.firstOrNull { it.id == id }; appStore.editor.duplicate(id, unit?.name ?: id, unit?.duration?.let { DurationParser.parse(it) } ?: 0) },
            selectUnit = { id -> appStore.activateUnit(id) },
            selectFolder = { id -> appStore.activateModule(id) },
            updateModifier = { name, value -> appStore.editor.updateScenario(name, value) },
            assignFile = { file, index -> appStore.editor.assign(file, index) },
            clearPending = { appStore.editor.clearHistory() },
            resetFlags = { appStore.editor.resetHistory() },
            openDetail = { id, index -> appStore.setIndex(id, index) },
            bindAction = { name, action -> appStore.bindAction(name, action) },
            pin = appStore::pinItem,
            unpin = appStore::unpinItem,
            dismiss = { id -> appStore.setFlag(id, true) },
            restore = { id -> appStore.setFlag(id, false) },
            lock = { id -> appStore.setFlag(id, true) },
            reorderFolders = appStore::setOrder,
            saveAll = appStore::saveAll,
            connectDevice = appStore::openItem,
            disconnectFile = { id -> appStore.setActive(id) },
            disconnectSource = { id -> appStore.setActive(id) },
            openSource = { id -> appStore.setActive(id, true) },
            setToolDescription = appStore::setNote,
            setToolValue = appStore::setLabel,
            assignRows = { id, list -> appStore.assignList(id, list) },
            appendRows = { id, list -> appStore.appendList(id, list) },
            refreshRows = { list, flags -> appStore.rowState.updateFlags(list, flags) },
            showDownloadDialog = { id -> appStore.findEntry(id) },
            updateOutputFile = { id, value -> appStore.setValue(id, value) },
            flushChanges = { appStore.flushChanges() },
            refreshAll = { appStore.refreshAll() },
            toggleSelection = { id ->
                if (!appStore.isBusy()) {
                    // This runs only when the store is not busy. Pending changes and flags are
                    // cleared before the chain is walked.
                    appStore.clearPending(); appStore.resetFlags()
                    // Both maps are built once from the current lists, so the recursive walk looks
                    // up chains and scenarios by id without rescanning the lists.
                    val chainMap = appStore.chains.value.associateBy { it.id }
                    val scenarioMap = appStore.scenarios.value.associateBy { it.id }
                    // Collects the flow ids reached from the chain, including those pulled in
                    // through nested chains and scenarios.
                    val unitSet = mutableSetOf<String>()
                    // A fresh visited set is used on each toggle, so earlier toggles do not stop
                    // the walk. The walk starts at the toggled id.
                    collectChainUnits(mutableSetOf(), appStore, chainMap, unitSet, scenarioMap, id)
                    // Every collected flow is unpinned. A flow reached along several paths appears
                    // only once, because unitSet is a set.
                    unitSet.forEach { appStore.unpinItem(it) }
                }
            },
            joinDevice = { device -> appStore.connectDevice(device) },
            leaveSession = { appStore.disconnectAll() },
            createChain = { list, folder, module, name -> appStore.createChain(module ?: (appStore.folders.value.firstOrNull { it.id == folder }?.defaultValue) ?: run { if (appStore.selectedModule.value == null && appStore.modules.value.isEmpty()) appStore.addModule("Default"); appStore.selectedModule.value?.id ?: appStore.modules.value.firstOrNull()?.id }, list, name, folder).id },
            retimeUnit = { id, time -> appStore.units.value.firstOrNull { it.id == id }?.let { appStore.moveUnit(id, it.name, time) } },
            renameUnit = { id, newName -> val unit = appStore.units.value.firstOrNull { it.id == id }; if (unit != null && !appStore.checkUnitName(id, newName, unit.duration)) MoveWarnings.notifyNotRenamed("Another unit in this folder has this name.") },
            clearFlow = { id, newName -> appStore.renameChain(id, newName) },
            removeFolder = { id ->
                val label = "folder '${appStore.folders.value.firstOrNull { it.id == id }?.name.orEmpty()}'"
                appStore.removeFolderLabeled(id, label)
                notifyDeleted(label, appStore)
            },
            hostFlow = { folder, module, name -> ((folder?.let { folderId -> appStore.folders.value.firstOrNull { it.id == folderId }?.defaultValue }) ?: module ?: appStore.selectedModule.value?.id ?: appStore.modules.value.firstOrNull()?.id ?: run { appStore.addModule("Default"); appStore.selectedModule.value?.id ?: appStore.modules.value.firstOrNull()?.id })?.let { moduleId -> appStore.resolveUnit(moduleId, name, folder)?.id } },
            removeUnit = { id ->
                val label = "unit '${appStore.units.value.firstOrNull { it.id == id }?.name.orEmpty()}'"
                appStore.deleteUnits(listOf(id), label)
                notifyDeleted(label, appStore)
            },
            removeScenario = { id ->
                val label = "scenario '${appStore.scenarios.value.firstOrNull { it.id == id }?.name.orEmpty()}'"
                appStore.removeScenarioLabeled(id, label)
                notifyDeleted(label, appStore)
            },
            renameScenario = { id, newName -> if (!appStore.tryRenameScenario(id, newName)) MoveWarnings.notifyNotRenamed("Another scenario in this folder has this name.") },
            renameChainGroup = { id, newName -> if (!appStore.tryRenameChain(id, newName)) MoveWarnings.notifyNotRenamed("Another chain in this module has this name.") },
            removeChain = { id ->
                val label = "chain '${appStore.chains.value.firstOrNull { it.id == id }?.name.orEmpty()}'"
                appStore.removeChainLabeled(id, label)
                notifyDeleted(label, appStore)
            },
            pickName = { appStore.currentName() },
            placePreset = { id, from, to -> appStore.resizeUnit(id, from, to) },
            relocatePreset = { id, from, to -> appStore.resizeScenario(id, from, to) },
            setFolderModule = { id, value -> appStore.setFolderSetting(id, value) },
            syncFromFile = { id, a, b -> appStore.lookupValue(id, a, b) },
            pushScript = { name, script, compiled, duration -> appStore.updateUnitField(name, script, compiled, duration) },
            refreshPreview = { module, version -> appStore.updatePair(module, version) },
            renameModule = { module, name -> appStore.setModuleName(module, name) },
            setChainKind = { id, kind -> appStore.setChainKind(id, kind) },
            setScenarioKind = appStore::setScenarioKind,
            onScenarioDrop = { id, place, _, ref -> place.toIntOrNull()?.let { appStore.setScenarioStep(id, it, ref) } },
            onChainDrop = { id, place, _, ref -> place.toIntOrNull()?.let { appStore.setChainStep(id, it, ref) } },
            onValueChange = appStore::setEntryValue,
            // A folder's module comes first; the flow starts with the given text.
            onRunCommand = { name, text, folder, module -> appStore.createUnit(name, folder, appStore.folders.value.firstOrNull { it.id == folder }?.defaultValue ?: module ?: appStore.selectedModule.value?.id).also { it.file.writeText(text) }.id },
            syncImported = { id: String, unitName, group -> appStore.findUnitId(id, unitName, group) },
            setPresetVisibility = { id, enabled, items, crc -> appStore.setScenarioField(id, enabled, items, crc) },
            moveUnits = { list, folder ->
                appStore.moveItemsTo(list, folder)
                val moduleId = folder?.let { folderId -> appStore.folders.value.firstOrNull { it.id == folderId }?.defaultValue }
                val movable = appStore.units.value.filter { list.contains(it.id) && (moduleId == null || it.group == null || it.group == moduleId) }.map { it.id }
                MoveWarnings.warnNotMoved("unit", "folder", MoveWarnings.conflictingNames(appStore.units.value, movable, { unit -> moduleId ?: unit.group }, folder))
            },
            previewPlan = { id -> appStore.loadChain(id) },
            loadFolder = { id -> appStore.loadModule(id) },
            createFromFile = { id, a, b -> appStore.exportUnit(id, a, b).id },
            unitActions = unitActions,
            projectActions = projectActions,
            resolveFlow = { module, time -> appStore.findChain(module, time).id },
            createModule = { if (it.isBlank()) null else { appStore.addModule(it); appStore.modules.value.lastOrNull { f -> f.name == it.trim() }?.id } },
            hostModule = { id, key -> appStore.setModuleVersion(id, key) },
            removeModule = { id ->
                val label = "module '${appStore.modules.value.firstOrNull { it.id == id }?.name.orEmpty()}'"
                appStore.removeModuleLabeled(id, label)
                notifyDeleted(label, appStore)
            },
            setChainOrder = { id, order -> appStore.setChainOrder(id, order) },
            setUnitOrder = { id, order -> appStore.setUnitOrder(id, order) },
            setFieldType = { id, type -> appStore.setFieldType(id, type) },
            clearFieldType = { id, type -> appStore.clearFieldType(id, type) },
            setChoiceValue = { id, index, name, value -> appStore.setOption(id, index, name, value) },
            clearChoiceValue = { id, index, name, value -> appStore.clearOption(id, index, name, value) },
            appendChoiceValue = { id, index, name -> appStore.addItem(id, index, name) },
            removeChoiceValue = { id, index, name -> appStore.removeItem(id, index, name) },
            attachFile = { file -> appStore.importFile(file) },
        ), appStore)
    }

    // The arguments are positional and must follow DeviceState's parameter order, which differs
    // from the collection order above. settingsMap and options come after progress, and commands
    // sits between links and flowRuns.
    return DeviceState(units, folders, scenarios, entries, chains, modules, bindings, settings, config, listItems, viewState, devices, tags, enabled, selectedDevice, filters, reports, report, summary, detail, ready, progress, settingsMap, options, paths, rows, links, commands, flowRuns, currentFlow, currentChain, runHistory, triggers, writes)
}

// Shows a "Deleted ..." notification whose Undo action takes the deletion back and reports it.
private fun notifyDeleted(label: String, appStore: AppStore) {
    // Undo posts a success message only when the store still had the deletion to take back;
    // otherwise it shows nothing.
    AppNotifications.post(Notification("Deleted $label", action = NotificationAction("Undo") { appStore.undo()?.let(AppNotifications::success) }))
}

// Walks a chain and its nested chains, collecting the flow ids that belong to them.
private fun collectChainUnits(
    visited: MutableSet<String>,
    appStore: AppStore,
    chainMap: Map<String, ChainPreset>,
    flows: MutableSet<String>,
    scenarioMap: Map<String, ScenarioPreset>,
    name: String,
) {
    // add returns false for a name already walked. This stops cycles: if chain A lists chain::B
    // and B lists chain::A, the walk ends at the second A. It also prevents repeat visits.
    if (!visited.add(name)) return
    // includeItem runs for every newly visited name, before the chainMap lookup. A name with no
    // matching chain is therefore still included.
    appStore.includeItem(name)
    // A name that is not a known chain ends the walk here, after being included.
    val chain = chainMap[name] ?: return
    // Links are sorted in order: a "flow::" prefix first, then non-plain names. Plain names match
    // no branch and are skipped.
    chain.members.forEach { link ->
        when {
            // The prefix is stripped, so "flow::abc" adds "abc" to the collected ids.
            link.startsWith("flow::") -> flows.add(link.removePrefix("flow::"))
            // Chain keys recurse with "chain::" removed. removePrefix leaves the key unchanged if
            // it does not start with that prefix. Other non-plain links are treated as scenario
            // ids.
            !NameRules.isPlainName(link) -> if (NameRules.isChainKey(link)) collectChainUnits(visited, appStore, chainMap, flows, scenarioMap, link.removePrefix("chain::")) else {
                // A scenario contributes all of its items as flow ids. A link missing from
                // scenarioMap adds nothing.
                scenarioMap[link]?.items?.let(flows::addAll)
                // The scenario link is excluded and then included again, in that order, whether or
                // not it was found in scenarioMap.
                appStore.excludeItem(link)
                appStore.includeItem(link)
            }
        }
    }
}
