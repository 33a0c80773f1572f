package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The open project's store. The project is a folder: its flows are the `.ds` files in it and its
 * sub-folders; modules, scenarios, chains, folder settings and the rest live in the project file
 * ([PROJECT_FILE]) at its top. Flow ids are kept in the per-project flow index in the data folder
 * ([storageRoots]), the same file [FlowFileIndex] reads. Every change is written at once.
 */
class AppStore(
    scenarios: File,
    workflows: File,
    private val projectName: () -> String?,
    private val paramProfiles: () -> List<*>,
    private val selectedProfile: () -> ReportState,
    private val translations: () -> SummaryState,
    /** The parameters the project's flows see now. */
    val catalog: () -> ParamCatalog,
    private val projectRoot: () -> String?,
    private val currentLink: () -> LinkRef?,
    storageRoots: File,
    storageKv: File,
    val initialProject: String?,
) {
    /** The project folder. */
    private val root: File = scenarios

    /** The project file: modules, scenarios, chains and the project's settings. */
    private val projectFile: File = workflows

    /** The per-project flow index in the data folder: "unit:<path>" to flow id. */
    private val indexFile: File = storageRoots

    /** The per-project view state in the data folder (pins, recent entries, selection). */
    private val stateFile: File = storageKv

    private var data = readProject()
    private var view = readView()

    /** Flow index: project-relative path to flow id. */
    private val index: MutableMap<String, String> = readIndex()

    private val mutableUnits = MutableStateFlow<List<FileSnapshot>>(emptyList())
    private val mutableFolders = MutableStateFlow<List<ProjectFolder>>(emptyList())
    private val mutableScenarios = MutableStateFlow(data.scenarios)
    private val mutableChains = MutableStateFlow(data.chains)
    private val mutableModules = MutableStateFlow(data.modules)
    private val mutableSelectedModule = MutableStateFlow<ProjectModule?>(null)
    private val mutableEntries = MutableStateFlow(data.glossary)
    private val mutableBindings = MutableStateFlow(data.bindings)
    private val mutableSettings = MutableStateFlow(data.settings)
    private val mutableSettingsMap = MutableStateFlow(data.fieldTypes)
    private val mutableOptions = MutableStateFlow(data.options)
    private val mutableConfig = MutableStateFlow(data.config)
    private val mutableListItems = MutableStateFlow(view.pinned)
    private val mutableViewState = MutableStateFlow(view.indexes)
    private val mutableTags = MutableStateFlow(data.tags)
    private val mutableEnabled = MutableStateFlow(view.flags)
    private val mutableFilters = MutableStateFlow<Set<String>>(emptySet())

    val units: StateFlow<List<FileSnapshot>> = mutableUnits.asStateFlow()
    val folders: StateFlow<List<ProjectFolder>> = mutableFolders.asStateFlow()
    val scenarios: StateFlow<List<ScenarioPreset>> = mutableScenarios.asStateFlow()
    val chains: StateFlow<List<ChainPreset>> = mutableChains.asStateFlow()
    val modules: StateFlow<List<ProjectModule>> = mutableModules.asStateFlow()
    val selectedModule: StateFlow<ProjectModule?> = mutableSelectedModule.asStateFlow()

    /** The project's glossary. */
    val entries: StateFlow<List<GlossaryEntry>> = mutableEntries.asStateFlow()

    /** Named actions bound to commands. */
    val bindings: StateFlow<Map<String, String>> = mutableBindings.asStateFlow()

    /** The project's own fields. */
    val settings: StateFlow<Map<String, String>> = mutableSettings.asStateFlow()

    /** The type of each field. */
    val settingsMap: StateFlow<Map<String, String>> = mutableSettingsMap.asStateFlow()

    /** The choice values of each field. */
    val options: StateFlow<Map<String, List<String>>> = mutableOptions.asStateFlow()

    /** Per-item values: notes, labels, output files, folder settings. */
    val config: StateFlow<Map<String, String>> = mutableConfig.asStateFlow()

    /** The pinned items, in pin order. */
    val listItems: StateFlow<List<String>> = mutableListItems.asStateFlow()

    /** The detail index shown for each item. */
    val viewState: StateFlow<Map<String, Int>> = mutableViewState.asStateFlow()
    val devices: StateFlow<List<ConnectedDevice>> = DeviceStore.devices
    val tags: StateFlow<List<String>> = mutableTags.asStateFlow()

    /** Items switched off (dismissed or locked). */
    val enabled: StateFlow<Set<String>> = mutableEnabled.asStateFlow()
    val selectedDevice: StateFlow<ConnectedDevice?> = DeviceStore.selectedDevice

    /** The items a chain selection takes in. */
    val filters: StateFlow<Set<String>> = mutableFilters.asStateFlow()

    private val undoEntries = ArrayDeque<UndoEntry>()
    private var activeUnit: String? = null
    private var busy = false

    /** The rows kept for each item. */
    val rowState = Rows()

    /** The flow editor's side of the store. */
    val editor = Editor()

    /** The flows watched for changes, each with the most runs a change may start. */
    val port = Watchers()

    /** The steps running flows are at. */
    val linkState = Links()

    /** The run session: queued runs, the current scenario and chain run, run history. */
    val session = SessionController(this, File(stateFile.parentFile, "runs.json"))

    /** The strength checks and the view over them, with their start and history dialogs. */
    val checks = ScenarioEditor()

    /** The run presets, in "presets.json" beside the project file. */
    val presetRepository = PresetRepository(File(projectFile.parentFile, "presets.json"))

    /** The presets list (named sets of scenarios and chains), in "preset-list.json" beside the project file. */
    val presetStore = PresetStore(File(projectFile.parentFile, "preset-list.json"))

    /** The Home screen's scan of the project. */
    val scan = ProjectScan()

    init {
        check(root.isDirectory) { "The project folder ${root.path} is not there any more." }
        mutableSelectedModule.value = data.modules.firstOrNull { it.id == view.module } ?: data.modules.firstOrNull()
        saveAll()
    }

    // ---- project tree ------------------------------------------------------------------------

    /** Reads the flow files and folders from disk again. */
    fun refreshAll() {
        scan()
    }

    /** Creates an empty flow [name] in [folder] for [module]; an existing name gets a number. */
    fun createUnit(name: String, folder: String?, module: String?): FileSnapshot {
        val dir = folderDir(folder).apply { mkdirs() }
        val file = freeFile(dir, name.trim().ifEmpty { "Untitled" })
        file.writeText("")
        val id = newId()
        index[relPath(file)] = id
        module?.let { data = data.copy(unitGroups = data.unitGroups + (id to it)) }
        saveAll()
        return units.value.first { it.id == id }
    }

    /** Finds the flow [name] in [folder], creating it in [module] when there is none. */
    fun resolveUnit(module: String, name: String, folder: String?): FileSnapshot? =
        units.value.firstOrNull { it.name == name && it.parentPath == folder } ?: createUnit(name, folder, module)

    /** [id] when it still names a flow, else the flow [name] in [group], made at the top when there is none. */
    fun findUnitId(id: String, name: String, group: String?): String =
        units.value.firstOrNull { it.id == id }?.id
            ?: units.value.firstOrNull { it.name == name && it.group == group }?.id
            ?: createUnit(name, null, group).id

    /** Renames flow [id]; false when its folder already holds a flow of that name. */
    fun checkUnitName(id: String, newName: String, duration: String?): Boolean {
        val unit = units.value.firstOrNull { it.id == id } ?: return false
        val name = newName.trim().removeSuffix(FLOW_EXTENSION)
        if (name.isEmpty()) return false
        if (units.value.any { it.id != id && it.parentPath == unit.parentPath && it.name.equals(name, ignoreCase = true) }) {
            return false
        }
        val from = unitFile(unit)
        val to = File(from.parentFile, "$name$FLOW_EXTENSION")
        if (from != to && !from.renameTo(to)) return false
        index.remove(relPath(from))
        index[relPath(to)] = id
        duration?.let { data = data.copy(unitDurations = data.unitDurations + (id to it)) }
        saveAll()
        return true
    }

    /** Sets flow [id]'s name and duration. */
    fun moveUnit(id: String, name: String, duration: String?) {
        if (checkUnitName(id, name, duration)) return
        data = data.copy(unitDurations = data.unitDurations + (id to duration.orEmpty()))
        saveAll()
    }

    /** Deletes the flows [ids] under the undo label [label]. */
    fun deleteUnits(ids: List<String>, label: String) {
        runUndoable("Restored $label") {
            ids.forEach { id -> units.value.firstOrNull { it.id == id }?.let { deleteUnitFile(it) } }
            saveAll()
        }
    }

    /** Deletes a flow, a folder ([isFolder]) or a scenario ([isScenario]). */
    fun deleteItem(id: String, isFolder: Boolean = false, isScenario: Boolean = false) {
        when {
            isFolder -> deleteFolder(id)
            isScenario -> data = data.copy(scenarios = data.scenarios.filterNot { it.id == id })
            else -> units.value.firstOrNull { it.id == id }?.let { deleteUnitFile(it) }
        }
        saveAll()
    }

    /** Deletes folder [id] and what it holds under the undo label [label]. */
    fun removeFolderLabeled(id: String, label: String) {
        runUndoable("Restored $label") { deleteItem(id, isFolder = true) }
    }

    /** Deletes scenario [id] under the undo label [label]. */
    fun removeScenarioLabeled(id: String, label: String) {
        runUndoable("Restored $label") { deleteItem(id, isScenario = true) }
    }

    /** Deletes chain [id] under the undo label [label]; links to it go with it. */
    fun removeChainLabeled(id: String, label: String) {
        runUndoable("Restored $label") {
            data = data.copy(
                chains = data.chains.filterNot { it.id == id }
                    .map { chain -> chain.copy(members = chain.members - "chain::$id") },
            )
            saveAll()
        }
    }

    /** Deletes module [id] under the undo label [label]; its chains go with it. */
    fun removeModuleLabeled(id: String, label: String) {
        runUndoable("Restored $label") {
            data = data.copy(
                modules = data.modules.filterNot { it.id == id },
                chains = data.chains.filterNot { it.parentPath == id },
            )
            if (mutableSelectedModule.value?.id == id) mutableSelectedModule.value = null
            saveAll()
        }
    }

    /** Moves the flows [ids] into [module] and [folder], skipping those whose name is taken there. */
    fun moveUnits(ids: List<String>, module: String, folder: String?) {
        ids.forEach { id ->
            val unit = units.value.firstOrNull { it.id == id } ?: return@forEach
            if (NameValidator.findNameConflict(units.value, module, folder, unit.displayName, id) != null) return@forEach
            moveUnitFile(unit, folder)
            data = data.copy(unitGroups = data.unitGroups + (id to module))
        }
        saveAll()
    }

    /** Copies the flows [ids] into [module] and [folder]; a taken name gets a number. */
    fun pasteUnits(ids: List<String>, module: String, folder: String?) {
        ids.forEach { id ->
            val unit = units.value.firstOrNull { it.id == id } ?: return@forEach
            val target = freeFile(folderDir(folder).apply { mkdirs() }, unit.name)
            unitFile(unit).copyTo(target)
            val copyId = newId()
            index[relPath(target)] = copyId
            data = data.copy(unitGroups = data.unitGroups + (copyId to module))
        }
        saveAll()
    }

    /** Moves the flows and scenarios [ids] into [folder], skipping those whose name is taken there. */
    fun moveItemsTo(ids: List<String>, folder: String?) {
        val module = folder?.let { id -> folders.value.firstOrNull { it.id == id }?.defaultValue }
        ids.forEach { id ->
            val unit = units.value.firstOrNull { it.id == id } ?: return@forEach
            val group = module ?: unit.group
            if (NameValidator.findNameConflict(units.value, group.orEmpty(), folder, unit.displayName, id) != null) return@forEach
            moveUnitFile(unit, folder)
        }
        data = data.copy(
            scenarios = data.scenarios.map { scenario ->
                val taken = NameValidator.findScenarioConflict(data.scenarios, scenario.label, folder, scenario.displayName, scenario.id) != null
                if (scenario.id in ids && !taken) scenario.copy(parentPath = folder) else scenario
            },
        )
        saveAll()
    }

    /** Moves folder [id] under [parent]; false when [parent] is the folder or lies inside it. */
    fun moveFolder(id: String, module: String, parent: String?): Boolean {
        if (isInside(parent, id)) return false
        val from = folderDir(id)
        val to = File(folderDir(parent), from.name)
        if (from != to) {
            if (to.exists() || !from.renameTo(to)) return false
            reindex(relPath(from), relPath(to))
        }
        data = data.copy(folderModules = data.folderModules - id + (relPath(to) to module))
        saveAll()
        return true
    }

    /** Copies folder [id] under [parent]; null when [parent] lies inside it. Returns the copy's id. */
    fun pasteFolder(id: String, module: String, parent: String?): String? {
        if (isInside(parent, id)) return null
        val from = folderDir(id)
        val to = freeDir(folderDir(parent), from.name)
        from.copyRecursively(to)
        to.walkTopDown().filter { it.isFile && it.name.endsWith(FLOW_EXTENSION) }.forEach { index[relPath(it)] = newId() }
        data = data.copy(folderModules = data.folderModules + (relPath(to) to module))
        saveAll()
        return relPath(to)
    }

    /** Sets the module new flows in folder [id] join. */
    fun setFolderSetting(id: String, module: String?) {
        data = data.copy(folderModules = if (module == null) data.folderModules - id else data.folderModules + (id to module))
        saveAll()
    }

    // ---- scenarios ---------------------------------------------------------------------------

    /** Adds the scenario [name] running [flows] at the project's top, in the selected module; fails on a taken name. */
    fun addScenario(name: String, flows: List<String>): ScenarioPreset {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "A scenario needs a name." }
        require(NameValidator.findScenarioConflict(data.scenarios, trimmed, null, trimmed, "") == null) {
            "Another scenario has the name $trimmed."
        }
        val scenario = ScenarioPreset(newId(), trimmed, null, flows, selectedModule.value?.id)
        data = data.copy(scenarios = data.scenarios + scenario)
        saveAll()
        return scenario
    }

    /** Renames scenario [id]; false when another scenario in its folder has that name. */
    fun tryRenameScenario(id: String, newName: String): Boolean {
        val scenario = data.scenarios.firstOrNull { it.id == id } ?: return false
        val name = newName.trim()
        if (name.isEmpty()) return false
        if (NameValidator.findScenarioConflict(data.scenarios, scenario.moduleId.orEmpty(), scenario.parentPath, name, id) != null) {
            return false
        }
        data = data.copy(scenarios = data.scenarios.map { if (it.id == id) it.copy(name = name) else it })
        saveAll()
        return true
    }

    /** Moves scenarios [ids] into [module] and [folder], skipping those whose name is taken there. */
    fun moveScenarios(ids: List<String>, module: String, folder: String?) {
        data = data.copy(
            scenarios = data.scenarios.map { scenario ->
                val taken = NameValidator.findScenarioConflict(data.scenarios, module, folder, scenario.displayName, scenario.id) != null
                if (scenario.id in ids && !taken) scenario.copy(moduleId = module, parentPath = folder) else scenario
            },
        )
        saveAll()
    }

    /** Copies scenarios [ids] into [module] and [folder]; a taken name gets a number. */
    fun pasteScenarios(ids: List<String>, module: String, folder: String?) {
        val copies = data.scenarios.filter { it.id in ids }.map { scenario ->
            val names = data.scenarios.filter { it.parentPath == folder }.map { it.name }
            scenario.copy(id = newId(), name = freeName(scenario.name, names), moduleId = module, parentPath = folder)
        }
        data = data.copy(scenarios = data.scenarios + copies)
        saveAll()
    }

    /** Sets scenario [id]'s switch, flows and checksum tag. */
    fun setScenarioField(id: String, enabled: Boolean, items: List<String>, crc: String?) {
        data = data.copy(
            scenarios = data.scenarios.map { if (it.id == id) it.copy(items = items, tags = listOfNotNull(crc)) else it },
        )
        setFlag(id, !enabled)
    }

    /** Moves scenario [id]'s slot [from] to [to]. */
    fun resizeScenario(id: String, from: Int, to: Int) {
        data = data.copy(scenarios = data.scenarios.map { if (it.id == id) it.copy(items = it.items.moved(from, to)) else it })
        saveAll()
    }

    // ---- chains and modules ------------------------------------------------------------------

    /** Creates a chain of [members] in [module]; [name] defaults to "Chain" with a number. */
    fun createChain(module: String?, members: List<String>, name: String?, folder: String?): ChainPreset {
        val moduleId = requireNotNull(module) { "No module to put the chain in" }
        val names = data.chains.filter { it.parentPath == moduleId }.map { it.name }
        val chain = ChainPreset(newId(), freeName(name?.trim().takeUnless { it.isNullOrEmpty() } ?: "Chain", names), moduleId, members)
        data = data.copy(chains = data.chains + chain, chainFolders = data.chainFolders + listOfNotNull(folder?.let { chain.id to it }))
        saveAll()
        return chain
    }

    /** The chain [name] in [module], created empty when there is none. */
    fun findChain(module: String, name: String): ChainPreset =
        data.chains.firstOrNull { it.parentPath == module && it.name == name } ?: createChain(module, emptyList(), name, null)

    /** Renames chain [id] without any check. */
    fun renameChain(id: String, newName: String) {
        data = data.copy(chains = data.chains.map { if (it.id == id) it.copy(name = newName.trim()) else it })
        saveAll()
    }

    /** Renames chain [id]; false when another chain in its module has that name. */
    fun tryRenameChain(id: String, newName: String): Boolean {
        val chain = data.chains.firstOrNull { it.id == id } ?: return false
        val name = newName.trim()
        if (name.isEmpty() || NameValidator.findChainConflict(data.chains, chain.parentPath, name, id) != null) return false
        renameChain(id, name)
        return true
    }

    /** Moves chains [ids] into [module], skipping those whose name is taken there. */
    fun moveChains(ids: List<String>, module: String) {
        data = data.copy(
            chains = data.chains.map { chain ->
                val taken = NameValidator.findChainConflict(data.chains, module, chain.name, chain.id) != null
                if (chain.id in ids && !taken) chain.copy(parentPath = module) else chain
            },
        )
        saveAll()
    }

    /** Copies chains [ids] into [module]; a taken name gets a number. */
    fun pasteChains(ids: List<String>, module: String) {
        val copies = data.chains.filter { it.id in ids }.map { chain ->
            chain.copy(id = newId(), name = freeName(chain.name, data.chains.filter { it.parentPath == module }.map { it.name }), parentPath = module)
        }
        data = data.copy(chains = data.chains + copies)
        saveAll()
    }

    /** Moves chain [id] to position [order] in the list. */
    fun setChainOrder(id: String, order: Int) {
        data = data.copy(chains = data.chains.movedItem({ it.id == id }, order))
        saveAll()
    }

    /** Sets chain [id]'s kind (its first tag). */
    fun setChainKind(id: String, kind: String) {
        data = data.copy(chains = data.chains.map { if (it.id == id) it.copy(tags = listOf(kind) + it.tags.drop(1)) else it })
        saveAll()
    }

    /** Sets scenario [id]'s kind (its first tag). */
    fun setScenarioKind(id: String, kind: String) {
        data = data.copy(scenarios = data.scenarios.map { if (it.id == id) it.copy(tags = listOf(kind) + it.tags.drop(1)) else it })
        saveAll()
    }

    /** Puts [ref] in scenario [id]'s step place [index], when it has one. */
    fun setScenarioStep(id: String, index: Int, ref: String) {
        data = data.copy(scenarios = data.scenarios.map { if (it.id == id && index in it.items.indices) it.copy(items = it.items.toMutableList().apply { set(index, ref) }) else it })
        saveAll()
    }

    /** Puts [ref] in chain [id]'s link place [index], when it has one. */
    fun setChainStep(id: String, index: Int, ref: String) {
        data = data.copy(chains = data.chains.map { if (it.id == id && index in it.members.indices) it.copy(members = it.members.toMutableList().apply { set(index, ref) }) else it })
        saveAll()
    }

    /** Sets glossary entry [key]'s value, when there is such an entry. */
    fun setEntryValue(key: String, value: String) {
        data = data.copy(glossary = data.glossary.map { if (it.key == key) it.copy(value = value) else it })
        saveAll()
    }

    /** Adds module [name] unless one has that name; the first module becomes the selected one. */
    fun addModule(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty() || data.modules.any { it.name == trimmed }) return
        data = data.copy(modules = data.modules + ProjectModule(newId(), trimmed))
        saveAll()
        if (mutableSelectedModule.value == null) mutableSelectedModule.value = modules.value.first()
    }

    /** Selects module [id]. */
    fun activateModule(id: String) {
        mutableSelectedModule.value = data.modules.firstOrNull { it.id == id } ?: return
        view = view.copy(module = id)
        saveView()
    }

    /** Renames module [id]. */
    fun setModuleName(id: String, name: String) {
        data = data.copy(modules = data.modules.map { if (it.id == id) it.copy(name = name.trim()) else it })
        saveAll()
    }

    // ---- pins, flags, selection --------------------------------------------------------------

    fun pinItem(id: String) {
        if (id in listItems.value) return
        view = view.copy(pinned = view.pinned + id)
        saveView()
    }

    fun unpinItem(id: String) {
        view = view.copy(pinned = view.pinned - id)
        saveView()
    }

    /** Switches item [id] off ([off] true) or on; without [off] it flips. */
    fun setFlag(id: String, off: Boolean = id !in enabled.value) {
        view = view.copy(flags = if (off) view.flags + id else view.flags - id)
        saveView()
    }

    /** Opens flow [id] for editing; it becomes the current one. */
    fun activateUnit(id: String) {
        activeUnit = id
    }

    /** The current flow's name, or null when none is open. */
    fun currentName(): String? = units.value.firstOrNull { it.id == activeUnit }?.name

    fun setIndex(id: String, index: Int) {
        view = view.copy(indexes = view.indexes + (id to index))
        saveView()
    }

    fun includeItem(id: String) {
        mutableFilters.value = mutableFilters.value + id
    }

    fun excludeItem(id: String) {
        mutableFilters.value = mutableFilters.value - id
    }

    /** Forgets the chain selection. */
    fun clearPending() {
        mutableFilters.value = emptySet()
    }

    // ---- fields, values, lists -----------------------------------------------------------------

    /** Sets the project field [key]. */
    fun editField(key: String, value: String) {
        data = data.copy(settings = data.settings + (key to value))
        saveAll()
    }

    fun clearField(key: String) {
        data = data.copy(settings = data.settings - key)
        saveAll()
    }

    /** Binds the command [name] to [action]. */
    fun bindAction(name: String, action: String) {
        data = data.copy(bindings = data.bindings + (name to action))
        saveAll()
    }

    /** Stores [value] for item [id] (an output file, a setting of the item). */
    fun setValue(id: String, value: String) = putConfig(id, value)

    fun setNote(id: String, note: String) = putConfig("note:$id", note)

    fun setLabel(id: String, label: String) = putConfig("label:$id", label)

    /** The version module [module] previews. */
    fun updatePair(module: String, version: String) = putConfig("preview:$module", version)

    /** The version module [id] is pinned to. */
    fun setModuleVersion(id: String, version: String) = putConfig("version:$id", version)

    /** Item [id]'s value under [key], or [default] when it has none. */
    fun lookupValue(id: String, key: String, default: String?): String? = data.config["$id:$key"] ?: default

    fun setFieldType(id: String, type: String) {
        data = data.copy(fieldTypes = data.fieldTypes + (id to type))
        saveAll()
    }

    /** Clears field [id]'s type when it is [type]. */
    fun clearFieldType(id: String, type: String) {
        if (data.fieldTypes[id] != type) return
        data = data.copy(fieldTypes = data.fieldTypes - id)
        saveAll()
    }

    /** Sets choice [index] of field [id] to [name] with [value] ("name=value"). */
    fun setOption(id: String, index: Int, name: String, value: String) =
        editOptions(id) { if (index in indices) set(index, "$name=$value") else add("$name=$value") }

    /** Clears the value of choice [index] of field [id] when it holds [name]=[value]. */
    fun clearOption(id: String, index: Int, name: String, value: String) =
        editOptions(id) { if (getOrNull(index) == "$name=$value") set(index, name) }

    /** Inserts choice [name] at [index] of field [id]. */
    fun addItem(id: String, index: Int, name: String) = editOptions(id) { add(index.coerceIn(0, size), name) }

    /** Removes choice [index] of field [id] when it is [name]. */
    fun removeItem(id: String, index: Int, name: String) =
        editOptions(id) { if (getOrNull(index)?.substringBefore('=') == name) removeAt(index) }

    /** Puts the rows of item [id] in place of what it had. */
    fun assignList(id: String, rows: List<String>) = rowState.set(id, rows)

    fun appendList(id: String, rows: List<String>) = rowState.set(id, rowState.rows.value[id].orEmpty() + rows)

    /** Orders the folders as [ids]; folders not in it follow in name order. */
    fun setOrder(ids: List<String>) {
        data = data.copy(folderOrder = ids)
        saveAll()
    }

    /** Puts flow [id] at [order] within its folder. */
    fun setUnitOrder(id: String, order: Int) {
        data = data.copy(unitOrder = data.unitOrder + (id to order))
        saveAll()
    }

    /** Moves line [from] of flow [id] to line [to]. */
    fun resizeUnit(id: String, from: Int, to: Int) {
        val unit = units.value.firstOrNull { it.id == id } ?: return
        unit.file.writeText(unit.file.readLines().moved(from, to).joinToString("\n"))
    }

    /** Writes [script] into flow [name] (created when missing) with its [duration]. */
    fun updateUnitField(name: String, script: String, compiled: Boolean, duration: String?) {
        val unit = units.value.firstOrNull { it.name == name } ?: createUnit(name, null, selectedModule.value?.id)
        unit.file.writeText(script)
        data = data.copy(unitDurations = data.unitDurations + (unit.id to duration.orEmpty()))
        putConfig("compiled:${unit.id}", compiled.toString())
    }

    /** Copies flow [id] as [name] into [folder]. */
    fun exportUnit(id: String, name: String, folder: String?): FileSnapshot {
        val unit = units.value.first { it.id == id }
        val copy = createUnit(name, folder, unit.group)
        copy.file.writeText(unit.file.readText())
        return copy
    }

    /** Copies the flow file [file] into the project's top folder. */
    fun importFile(file: File): FileSnapshot {
        val unit = createUnit(file.name.removeSuffix(FLOW_EXTENSION), null, selectedModule.value?.id)
        unit.file.writeText(file.readText())
        return unit
    }

    /** Chain [id], which becomes the selected module's chain on show. */
    fun loadChain(id: String): ChainPreset? = data.chains.firstOrNull { it.id == id }?.also { activateModule(it.parentPath) }

    fun loadModule(id: String) = activateModule(id)

    /** The glossary entry [key], if there is one. */
    fun findEntry(key: String): GlossaryEntry? = entries.value.firstOrNull { it.key == key }

    /** Writes whatever is held in memory. */
    fun flushChanges() = saveAll()

    /** True while a change is being made and undo recorded. */
    fun isBusy(): Boolean = busy

    /** Switches every item back on. */
    fun resetFlags() {
        view = view.copy(flags = emptySet())
        saveView()
    }

    fun setActive(id: String, active: Boolean = false) = setFlag(id, !active)

    /** The scenarios and chains of [refs] (kind to id) that the project still has. */
    fun resolve(refs: List<Pair<String, String>>): List<Pair<String, String>> = refs.filter { (kind, id) ->
        if (kind == "chain") chains.value.any { it.id == id } else scenarios.value.any { it.id == id }
    }

    // ---- devices -----------------------------------------------------------------------------

    /** Selects [device] ([DeviceStore] keeps the devices and the pick). */
    fun connectDevice(device: ConnectedDevice) {
        DeviceStore.select(device)
    }

    /** Selects the device [serial] among the listed devices. */
    fun openItem(serial: String) {
        DeviceStore.select(devices.value.firstOrNull { it.serial == serial } ?: return)
    }

    fun disconnectAll() {
        DeviceStore.clearSelection()
    }

    /** The emulators and simulators being booted or shut down. */
    val pinnedIds: StateFlow<Set<String>> get() = DeviceStore.toggling

    /** Boots the simulator [udid]. */
    fun setQuery(udid: String) {
        DeviceStore.bootSimulator(udid)
    }

    /** Shuts the simulator [udid] down. */
    fun setSort(udid: String) {
        DeviceStore.shutdownSimulator(udid)
    }

    /** Starts the emulator of the AVD [avd]. */
    fun setGroup(avd: String) {
        DeviceStore.bootEmulator(avd)
    }

    /** Shuts the emulator [serial] down. */
    fun setFilter(serial: String) {
        DeviceStore.shutdownEmulator(serial)
    }

    // ---- session start -----------------------------------------------------------------------

    /** Selects the module [name], adding it when the project has none of that name. */
    fun select(name: String) {
        addModule(name)
        data.modules.firstOrNull { it.name == name }?.let { activateModule(it.id) }
    }

    /** Adds the flow [name] with [content] to module [module] at the project's top. */
    fun launch(module: String, name: String, content: String) {
        createUnit(name, null, module).file.writeText(content)
        scan()
    }

    // ---- undo --------------------------------------------------------------------------------

    /**
     * Runs [action] and keeps what the project looked like before it under [label]; null when
     * the action changed nothing.
     */
    fun runUndoable(label: String, action: () -> Unit): UndoEntry? {
        val before = currentSnapshot()
        busy = true
        try {
            action()
        } finally {
            busy = false
        }
        if (currentSnapshot() == before) return null
        return UndoEntry(label, before).also { undoEntries.addLast(it) }
    }

    /** Puts the project back as it was before [entry] (the latest change by default); its label, or null. */
    fun undo(entry: UndoEntry? = undoEntries.lastOrNull()): String? {
        if (entry == null || !undoEntries.remove(entry)) return null
        restore(entry.snapshot)
        return entry.label
    }

    // ---- reading and writing -----------------------------------------------------------------

    /** The flow [id]'s file and text, or null when it is gone. */
    fun openFlow(id: String): FlowFile? {
        val unit = units.value.firstOrNull { it.id == id } ?: return null
        val file = unitFile(unit)
        return runCatching { FlowFile(id, file, file.readText()) }.getOrNull()
    }

    /** Writes everything held in memory to the project file, the flow index and the view state. */
    fun saveAll() {
        publish()
        writeJson(projectFile, ProjectData.serializer(), data)
        writeJson(indexFile, NotesDto.serializer(), NotesDto(index.mapKeys { (path, _) -> "unit:$path" }))
        saveView()
    }

    /** Ends the session: writes what is pending. */
    fun close() {
        runCatching { saveAll() }.onFailure { AppLogger.w(TAG, "Couldn't save the project on close", it) }
        FlowRunner.run()
    }

    private fun publish() {
        mutableScenarios.value = data.scenarios
        mutableChains.value = data.chains
        mutableModules.value = data.modules
        mutableBindings.value = data.bindings
        mutableSettings.value = data.settings
        mutableSettingsMap.value = data.fieldTypes
        mutableOptions.value = data.options
        mutableConfig.value = data.config
        mutableTags.value = data.tags
        mutableEntries.value = data.glossary
        scan()
    }

    private fun saveView() {
        writeJson(stateFile, ViewData.serializer(), view)
        mutableListItems.value = view.pinned
        mutableEnabled.value = view.flags
        mutableViewState.value = view.indexes
    }


    private fun readIndex(): MutableMap<String, String> =
        readJson(indexFile, NotesDto.serializer())?.units
            ?.filterKeys { it.startsWith("unit:") }
            ?.mapKeys { (key, _) -> key.removePrefix("unit:") }
            ?.toMutableMap()
            ?: mutableMapOf()

    private fun scan() {
        val dirs = root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isDirectory && it != root }
            .toList()
        val files = root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && it.name.endsWith(FLOW_EXTENSION) }
            .toList()
        val paths = files.map { relPath(it) }.toSet()
        index.keys.retainAll(paths)
        mutableUnits.value = files.map { file ->
            val path = relPath(file)
            val id = index.getOrPut(path) { newId() }
            FileSnapshot(
                id = id,
                name = file.name.removeSuffix(FLOW_EXTENSION),
                parentPath = file.parentFile.takeIf { it != root }?.let { relPath(it) },
                group = data.unitGroups[id] ?: folderModule(file.parentFile) ?: data.modules.firstOrNull()?.id.orEmpty(),
                duration = data.unitDurations[id],
                file = file,
            )
        }.sortedWith(compareBy({ it.parentPath.orEmpty() }, { data.unitOrder[it.id] ?: Int.MAX_VALUE }, { it.name.lowercase() }))
        mutableFolders.value = dirs.map { dir ->
            val path = relPath(dir)
            ProjectFolder(path, dir.name, dir.parentFile.takeIf { it != root }?.let { relPath(it) }, data.folderModules[path])
        }.sortedWith(compareBy({ data.folderOrder.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.id.lowercase() }))
    }

    private fun folderModule(dir: File): String? =
        generateSequence(dir) { it.parentFile?.takeIf { parent -> parent.startsWith(root) } }
            .takeWhile { it != root }
            .firstNotNullOfOrNull { data.folderModules[relPath(it)] }

    private fun deleteFolder(id: String) {
        val dir = folderDir(id)
        if (dir == root) return
        dir.deleteRecursively()
        data = data.copy(folderModules = data.folderModules.filterKeys { it != id && !it.startsWith("$id/") })
    }

    private fun deleteUnitFile(unit: FileSnapshot) {
        unitFile(unit).delete()
        view = view.copy(pinned = view.pinned - unit.id)
    }

    private fun moveUnitFile(unit: FileSnapshot, folder: String?) {
        if (unit.parentPath == folder) return
        val from = unitFile(unit)
        val to = File(folderDir(folder).apply { mkdirs() }, from.name)
        if (to.exists() || !from.renameTo(to)) return
        index.remove(relPath(from))
        index[relPath(to)] = unit.id
    }

    private fun reindex(fromDir: String, toDir: String) {
        val moved = index.filterKeys { it.startsWith("$fromDir/") }
        moved.forEach { (path, id) ->
            index.remove(path)
            index[toDir + path.removePrefix(fromDir)] = id
        }
    }

    /** True when [folder] is [ancestor] itself or lies inside it. */
    private fun isInside(folder: String?, ancestor: String): Boolean =
        folder != null && (folder == ancestor || folder.startsWith("$ancestor/"))

    private fun currentSnapshot(): ProjectSnapshot = ProjectSnapshot(
        data,
        view,
        index.toMap(),
        root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && it.name.endsWith(FLOW_EXTENSION) }
            .associate { relPath(it) to it.readText() },
        root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isDirectory && it != root }.map { relPath(it) }.toSet(),
    )

    private fun restore(snapshot: ProjectSnapshot) {
        root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && it.name.endsWith(FLOW_EXTENSION) && relPath(it) !in snapshot.files }
            .toList().forEach { it.delete() }
        snapshot.folders.forEach { File(root, it).mkdirs() }
        snapshot.files.forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs() }.writeText(text) }
        root.walkBottomUp().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isDirectory && it != root && relPath(it) !in snapshot.folders && it.list().isNullOrEmpty() }
            .toList().forEach { it.delete() }
        data = snapshot.data
        view = snapshot.view
        index.clear()
        index.putAll(snapshot.index)
        saveAll()
    }

    private fun putConfig(key: String, value: String) {
        data = data.copy(config = data.config + (key to value))
        saveAll()
    }

    private fun editOptions(id: String, edit: MutableList<String>.() -> Unit) {
        data = data.copy(options = data.options + (id to data.options[id].orEmpty().toMutableList().apply(edit)))
        saveAll()
    }

    private fun folderDir(folder: String?): File = if (folder == null) root else File(root, folder)

    private fun unitFile(unit: FileSnapshot): File = unit.file

    private fun relPath(file: File): String = file.relativeTo(root).invariantSeparatorsPath

    private fun freeFile(dir: File, name: String): File {
        val taken = dir.list().orEmpty().filter { it.endsWith(FLOW_EXTENSION) }.map { it.removeSuffix(FLOW_EXTENSION) }
        return File(dir, freeName(name, taken) + FLOW_EXTENSION)
    }

    private fun freeDir(dir: File, name: String): File = File(dir, freeName(name, dir.list().orEmpty().toList()))

    private fun readProject(): ProjectData {
        // Writes still queued from an earlier session of this project land first.
        FlowRunner.run()
        return readJson(projectFile, ProjectData.serializer()) ?: ProjectData()
    }

    private fun readView(): ViewData = readJson(stateFile, ViewData.serializer()) ?: ViewData()

    private fun <T> readJson(file: File, serializer: kotlinx.serialization.KSerializer<T>): T? {
        if (!file.isFile) return null
        return runCatching { PrettyJson.decodeFromString(serializer, file.readText()) }
            .onFailure { AppLogger.w(TAG, "Couldn't read ${file.name}", it) }
            .getOrNull()
    }

    private fun <T> writeJson(file: File, serializer: kotlinx.serialization.KSerializer<T>, value: T) {
        FlowRunner.write(file, PrettyJson.encodeToString(serializer, value))
    }

    /** The project file's content. */
    @Serializable
    internal data class ProjectData(
        val modules: List<ProjectModule> = emptyList(),
        val scenarios: List<ScenarioPreset> = emptyList(),
        val chains: List<ChainPreset> = emptyList(),
        val chainFolders: Map<String, String> = emptyMap(),
        val folderModules: Map<String, String> = emptyMap(),
        val unitGroups: Map<String, String> = emptyMap(),
        val unitDurations: Map<String, String> = emptyMap(),
        val bindings: Map<String, String> = emptyMap(),
        val settings: Map<String, String> = emptyMap(),
        val fieldTypes: Map<String, String> = emptyMap(),
        val options: Map<String, List<String>> = emptyMap(),
        val config: Map<String, String> = emptyMap(),
        val tags: List<String> = emptyList(),
        val folderOrder: List<String> = emptyList(),
        val unitOrder: Map<String, Int> = emptyMap(),
        val glossary: List<GlossaryEntry> = emptyList(),
    )

    /** What this machine keeps of the project's view: pins, switched-off items, recent entries. */
    @Serializable
    internal data class ViewData(
        val pinned: List<String> = emptyList(),
        val flags: Set<String> = emptySet(),
        val indexes: Map<String, Int> = emptyMap(),
        val module: String? = null,
    )

    /** Rows per item, held while the project is open. */
    class Rows {
        private val mutableRows = MutableStateFlow<Map<String, List<String>>>(emptyMap())
        val rows: StateFlow<Map<String, List<String>>> = mutableRows.asStateFlow()

        internal fun set(id: String, list: List<String>) {
            mutableRows.value = mutableRows.value + (id to list)
        }

        /** Takes the rows of each of [ids] from [fresh]; an id [fresh] lacks loses its rows. */
        fun updateFlags(ids: List<String>, fresh: Map<String, List<String>>) {
            mutableRows.value = ids.fold(mutableRows.value) { rows, id ->
                fresh[id]?.let { rows + (id to it) } ?: (rows - id)
            }
        }
    }

    /** The editor's part: the flows open in it, a running job's progress, and writing flows. */
    inner class Editor {
        private val mutableProgress = MutableStateFlow<Float?>(null)
        private val mutablePaths = MutableStateFlow<List<String>>(emptyList())
        private val mutableWrites = MutableStateFlow(0)

        /** How far the editor's current job is (0..1), or null with none running. */
        val progress: StateFlow<Float?> = mutableProgress.asStateFlow()

        /** The open flows' ids, in tab order. */
        val pathState = Paths(mutablePaths.asStateFlow())

        /** How many times [restoreVersion] has written a flow. */
        val writes: StateFlow<Int> = mutableWrites.asStateFlow()

        /** Copies flow [id] as "[name] copy" beside it, with [duration] seconds. */
        fun duplicate(id: String, name: String, duration: Int) {
            val unit = units.value.firstOrNull { it.id == id } ?: return
            mutableProgress.value = 0f
            val copy = createUnit("$name copy", unit.parentPath, unit.group)
            copy.file.writeText(unit.file.readText())
            data = data.copy(unitDurations = data.unitDurations + (copy.id to "${duration}s"))
            saveAll()
            mutableProgress.value = null
        }

        /** Sets the scenario [name]'s flows to the comma-separated flow ids in [value]. */
        fun updateScenario(name: String, value: String) {
            val items = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            data = data.copy(scenarios = data.scenarios.map { if (it.name == name) it.copy(items = items) else it })
            saveAll()
        }

        /** Opens flow [id] in tab [index]. */
        fun assign(id: String, index: Int) {
            val paths = mutablePaths.value - id
            mutablePaths.value = paths.toMutableList().apply { add(index.coerceIn(0, size), id) }
        }

        /** Closes every open flow. */
        fun clearHistory() {
            mutablePaths.value = emptyList()
        }

        /** Drops open flows that no longer exist and ends any job. */
        fun resetHistory() {
            val ids = units.value.map { it.id }.toSet()
            mutablePaths.value = mutablePaths.value.filter { it in ids }
            mutableProgress.value = null
        }

        /** The text each flow had before this session's first write to it, or since its last revert: the version its edits keep. */
        private val firstTexts = HashMap<String, String>()

        /** Writes [content] (an edit, or with [revert] an earlier version brought back) into flow [id]; its local history keeps the text it had before, a revert the text it replaces. */
        fun restoreVersion(id: String, content: String, revert: Boolean = false) {
            val file = units.value.firstOrNull { it.id == id }?.file ?: return
            val before = runCatching { file.readText() }.getOrDefault("")
            LocalHistoryStore.open(id).record(id, if (revert) before else firstTexts.getOrPut(id) { before }, content)
            if (revert) firstTexts[id] = content
            file.writeText(content)
            mutableWrites.value++
        }
    }

    /** The steps running flows are at. */
    class Links {
        private val mutableLinks = MutableStateFlow<List<LinkRef>>(emptyList())
        val links: StateFlow<List<LinkRef>> = mutableLinks.asStateFlow()
    }

    /** The open flows' ids. */
    class Paths(val paths: StateFlow<List<String>>)

    /** Flows watched for changes: id to the most runs one change may start. */
    class Watchers {
        private val watched = MutableStateFlow<Map<String, Int>>(emptyMap())

        fun add(id: String) {
            if (id !in watched.value) watched.value = watched.value + (id to 1)
        }

        fun remove(id: String) {
            watched.value = watched.value - id
        }

        fun setMaxRuns(id: String, runs: Int) {
            if (id in watched.value) watched.value = watched.value + (id to runs.coerceAtLeast(1))
        }
    }

    /** The whole project at one moment, for undo: its files, folders, index and project file. */
    internal data class ProjectSnapshot(
        val data: ProjectData,
        val view: ViewData,
        val index: Map<String, String>,
        val files: Map<String, String>,
        val folders: Set<String>,
    )

    companion object {
        /** The file at a project's top that makes a folder a project. */
        const val PROJECT_FILE = "devscenario.json"
        const val FLOW_EXTENSION = ".ds"
        private const val TAG = "AppStore"

        private fun newId(): String = UUID.randomUUID().toString().take(8)

        /** [name], or "[name] 2", "[name] 3"… the first not in [taken]. */
        private fun freeName(name: String, taken: Collection<String>): String =
            generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name $it" }.first { it !in taken }

        private fun <T> List<T>.moved(from: Int, to: Int): List<T> {
            if (from !in indices) return this
            val list = toMutableList()
            val item = list.removeAt(from)
            list.add(to.coerceIn(0, list.size), item)
            return list
        }

        private fun <T> List<T>.movedItem(match: (T) -> Boolean, to: Int): List<T> = moved(indexOfFirst(match), to)
    }
}
