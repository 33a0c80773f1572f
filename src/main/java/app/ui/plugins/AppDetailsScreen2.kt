/*
 * Composes the app-details screen's overlays, panels and editor content from one DeviceState,
 * TabsState and SuiteEditorState. It also turns the callbacks those panels raise into changes on
 * those objects, on the scenario store or on DeviceStore. DetailsContent reads editor flags such
 * as paletteOpen, newFlowOpen, pluginsOpen, runDialogOpen, devicesOpen and settingsOpen to decide
 * what composes, and the close handlers clear the same flags so the next recomposition drops that
 * overlay. The devices panel and the settings dialog share one set of query, sort, group and
 * filter setters on the store, and both refresh through DeviceStore.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import ge.devtool.app.model.AppProfile

internal object AppDetailsScreen2 {
    /**
     * Every flag is read again on each recomposition, so a handler that flips one flag adds or
     * removes its overlay on the next pass. onPlugins may be null and is handed to buildMenuItems
     * unchanged.
     */
    @Composable
    fun DetailsContent(
        state: DeviceState,
        tabs: TabsState,
        editor: SuiteEditorState,
        params: CaseLinkParams,
        onPlugins: (() -> Unit)?,
        showPluginDialog: Boolean
    ) {
        // Composed on every pass regardless of editor flags, as are the preset and editor content
        // below.
        ControlsHost(tabs, params)
        if (editor.paletteOpen) {
            DetailsTabs(state, { closePalette(editor) },
                { id -> onOpenFlow(tabs, id) },
                { id -> onOpenScenario(tabs, id) },
                { id -> onOpenChain(tabs, id) },
                { device -> onPickDevice(state, device) },
                buildMenuItems(tabs, editor, state, params.onRun, onPlugins))
        }
        if (editor.newFlowOpen) {
            // The open flow's name is only a fallback while no draft folder is set
            val initialName = (editor.nameDraft ?: run {
                // nameDraft wins whenever it is set. Otherwise, with folderDraft null and a
                // current name present, initialName is that name; with any folderDraft set,
                // initialName becomes null.
                params.scenarioStore.currentName()
                    ?.takeIf { editor.folderDraft == null }
            })
            // Submitting runs the command through onRunCommand, which also clears the drafts;
            // dismissing only calls clearDrafts.
            CommandPanel(state, { request -> onRunCommand(state, tabs, editor, request) },
                { editor.clearDrafts() }, editor.folderDraft, initialName)
        }
        // Both the editor's pluginsOpen flag and the caller's showPluginDialog must be true.
        if (editor.pluginsOpen && showPluginDialog) {
            // The updates flow is collected only while this dialog composes; the dialog receives
            // true when at least one update is pending.
            val updates = PluginUpdateStore.updates.collectAsState()
            PluginUninstallDialog.showUninstallDialog({ closePlugins(editor) }, updates.value.isNotEmpty(),
                { showLicense(editor) })
        }
        editor.selectedItem?.let { host ->
            DialogHost.Dialog(remember(host) { LicenseDialogState() }) { clearDetails(editor) }
        }
        if (editor.runDialogOpen) {
            RunScenarios(state, editor, params)
        }
        PresetSection(state, editor, params.scenarioStore) { target -> onShowTarget(tabs, target) }
        PresetDialogHost(state, editor, params.scenarioStore)
        StrengthCheckDialogs(state, params.scenarioStore)
        if (editor.devicesOpen) {
            DevicesSection(state, editor, params)
        }
        if (editor.settingsOpen) {
            HeaderSection(state, editor, params)
        }
        EditorContent(state, tabs, editor, params)
    }

    /**
     * Composes only while devicesOpen is true; its show callback switches to the settings
     * "devices" tab, and its hide callback only clears the flag.
     */
    @Composable
    private fun DevicesSection(
        state: DeviceState,
        editor: SuiteEditorState,
        params: CaseLinkParams
    ) {
        val store = params.scenarioStore
        val pinnedIds = store.pinnedIds.collectAsState()
        val devices = state.devices
        // Reading value during composition makes this section recompose whenever pinnedIds emits a
        // new set.
        val pinnedKeys = readHidden(pinnedIds)
        ItemListPanel(devices, pinnedKeys, { query -> onSearchQuery(store, query) },
            { sort -> onSortChanged(store, sort) },
            { group -> onGroupChanged(store, group) },
            { filter -> onFilterPicked(store, filter) },
            { onRefresh(state) }, { showDevices(editor) },
            { hideDevices(editor) })
    }

    /**
     * Composes only while settingsOpen is true and opens on editor.tab; it collects three flows:
     * the store's pinned ids, the DeviceStore command log and the profile.
     */
    @Composable
    private fun HeaderSection(
        state: DeviceState,
        editor: SuiteEditorState,
        params: CaseLinkParams
    ) {
        val store = params.scenarioStore
        val pinnedIds = store.pinnedIds.collectAsState()
        val commandLog = DeviceStore.commandLog().collectAsState()
        val profileState = params.profileStore.profile.collectAsState()
        val nav = params.navigator
        val devices = state.devices
        val selected = state.selectedDevice
        val pinnedKeys = readPinned(pinnedIds)
        val logEntries = readItems(commandLog)
        val profile = readProfile(profileState)
        // When the profile is null or lacks an id, orEmpty yields an empty string, so the dialog
        // never receives a null id.
        val androidId = profile?.androidPackageId.orEmpty()
        val iosId = readProfile(profileState)?.iosAppId.orEmpty()
        SettingsDialog(nav, { closeSettings(editor) }, editor.tab, devices, selected,
            pinnedKeys, { c -> onQuerySubmitted(store, c) },
            { q -> onSortSelected(store, q) },
            { c -> onGroupSelected(store, c) },
            { it -> onFilterSelected(store, it) }, { onReload(state) }, logEntries,
            { command -> onExecuteCommand(params, command) }, { onClearLogs(params) }, androidId,
            iosId)
    }

    /**
     * These readers return State.value in the calling composable, so the caller keeps the read
     * subscription.
     */
    private fun readHidden(state: State<Set<String>>): Set<String> = state.value

    private fun readPinned(state: State<Set<String>>): Set<String> = state.value

    private fun readItems(state: State<List<CommandRecord>>): List<CommandRecord> = state.value

    private fun readProfile(state: State<AppProfile?>): AppProfile? = state.value

    private fun closePalette(editor: SuiteEditorState) {
        editor.paletteOpen = false
    }

    /**
     * Previews the tab first and then switches to Screen.Flows, the same order onRunCommand uses
     * for a newly created flow.
     */
    private fun onOpenFlow(tabs: TabsState, id: String) {
        tabs.previewTab(id)
        tabs.screen = Screen.Flows
    }

    private fun onOpenScenario(tabs: TabsState, id: String) {
        tabs.showTarget(PipelineSelection.PipelineRef(id))
    }

    private fun onOpenChain(tabs: TabsState, id: String) {
        tabs.showTarget(PipelineSelection.ChainRef(id))
    }

    private fun onPickDevice(state: DeviceState, device: String) {
        state.commands.connectDevice(device)
    }

    /**
     * Creates the flow from the request and passes the schedule's id, or null when there is no
     * schedule. It then previews the returned id, shows Screen.Flows and clears the drafts so the
     * new-flow panel's inputs are reset.
     */
    private fun onRunCommand(
        state: DeviceState,
        tabs: TabsState,
        editor: SuiteEditorState,
        request: CommandRequest
    ) {
        val id = state.commands.onRunCommand(
            request.title,
            request.command,
            request.target,
            request.schedule?.id
        )
        tabs.previewTab(id)
        tabs.screen = Screen.Flows
        editor.clearDrafts()
    }

    private fun closePlugins(editor: SuiteEditorState) {
        editor.pluginsOpen = false
    }

    /**
     * pluginsOpen is cleared before opening the license tab, so the uninstall dialog closes instead of
     * staying over the new tab.
     */
    private fun showLicense(editor: SuiteEditorState) {
        editor.pluginsOpen = false
        // The tab name must match a settings tab the editor recognises; "devices" is used the same
        // way by showDevices.
        editor.openSettings("license")
    }

    private fun clearDetails(editor: SuiteEditorState) {
        editor.selectedItem = null
    }

    /**
     * toSelectionKey converts the preset reference into the selection type that showTarget takes,
     * just as the palette wraps ids in PipelineRef or ChainRef.
     */
    private fun onShowTarget(tabs: TabsState, target: PresetRef) {
        tabs.showTarget(target.toSelectionKey())
    }

    private fun onSearchQuery(store: AppStore, query: String) {
        store.setQuery(query)
    }

    private fun onSortChanged(store: AppStore, sort: String) {
        store.setSort(sort)
    }

    private fun onGroupChanged(store: AppStore, group: String) {
        store.setGroup(group)
    }

    private fun onFilterPicked(store: AppStore, filter: String) {
        store.setFilter(filter)
    }

    private fun onRefresh(state: DeviceState) {
        DeviceStore.refresh()
    }

    /**
     * devicesOpen is turned off first so this section stops composing once the devices tab opens.
     */
    private fun showDevices(editor: SuiteEditorState) {
        editor.devicesOpen = false
        editor.openSettings("devices")
    }

    private fun hideDevices(editor: SuiteEditorState) {
        editor.devicesOpen = false
    }

    private fun closeSettings(editor: SuiteEditorState) {
        editor.settingsOpen = false
    }

    private fun onQuerySubmitted(store: AppStore, value: String) {
        store.setQuery(value)
    }

    private fun onSortSelected(store: AppStore, value: String) {
        store.setSort(value)
    }

    private fun onGroupSelected(store: AppStore, value: String) {
        store.setGroup(value)
    }

    private fun onFilterSelected(store: AppStore, value: String) {
        store.setFilter(value)
    }

    private fun onReload(state: DeviceState) {
        DeviceStore.refresh()
    }

    /**
     * Runs the command through DeviceStore, whose commandLog flow HeaderSection collects for
     * logEntries.
     */
    private fun onExecuteCommand(params: CaseLinkParams, command: String) {
        DeviceStore.execute(command)
    }

    /**
     * Clears the DeviceStore log that HeaderSection reads through commandLog().
     */
    private fun onClearLogs(params: CaseLinkParams) {
        DeviceStore.clearLog()
    }

}
