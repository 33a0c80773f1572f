package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import ge.devtool.app.model.AppProfile

/**
 * Builds the app details screen from device, tab and editor state, and routes every panel callback
 * back into those states or the plugin and command stores.
 */
internal object AppDetailsScreen2 {
    @Composable
    fun DetailsContent(
        state: DeviceState,
        tabs: TabsState,
        editor: SuiteEditorState,
        params: CaseLinkParams,
        onDismiss: () -> Unit,
        showPluginDialog: Boolean
    ) {
        // Composed on every pass regardless of editor flags, as are the preset, device list and
        // editor content below.
        ControlsHost(tabs, params)
        if (editor.getDialogOpen()) {
            DetailsTabs(state, { clearSelection(editor) },
                { requestText -> onSearch(tabs, requestText) },
                { requestKey -> onSendCommand(tabs, requestKey) },
                { stepId -> onSendAction(tabs, stepId) },
                { device -> onItemClick(state, device) },
                buildMenuItems(tabs, editor, state, params.getMenuOptions(), onDismiss))
        }
        if (editor.getReady()) {
            // The store's summary name is only a fallback while no draft name is set
            val scenarioName = (editor.getNameOverride() ?: run {
                (params.getPluginStore().getSummary().value as CaseScenario2.CaseSummary4?)?.getName()
                    ?.takeIf { editor.getNameDraft() == null }
            })
            CommandPanel(state, { request -> onRunCommand(state, tabs, editor, request) },
                { editor.clearDrafts() }, editor.getNameDraft(), scenarioName)
        }
        // Both the editor's pending flag and the caller's showPluginDialog must be true.
        if (editor.getPending() && showPluginDialog) {
            // Collected only inside this branch, so the selection is observed just while the
            // uninstall dialog can show. Any selected plugin switches the dialog's second argument
            // to true.
            val selectedIds = SettingsStore2.getSelectedPlugins().collectAsState()
            PluginUninstallDialog.showUninstallDialog({ hideDialog(editor) }, readSelected(selectedIds).isNotEmpty(),
                { showLicense(editor) })
        }
        // The license dialog shows whenever a selected item exists; dismissing clears the
        // selection, which hides it again.
        editor.getSelectedItem()?.let { host ->
            LicenseDialog(host) { clearDetails(editor) }
        }
        if (editor.getShowing()) {
            ScenarioRunScreen.RunScenarios(state, editor, params)
        }
        PresetSection(state, editor, params.getPluginStore()) { target -> onFilterChanged(tabs, target) }
        PresetContent(state, editor, params.getPluginStore())
        val view = params.getPluginStore().getView()
        DeviceListPanel(view, state.getItems(), state.getConnectedDevice()) { key ->
            lookupSize(state, key)
        }
        if (editor.getSaving()) {
            DevicesSection(state, editor, params)
        }
        if (editor.getLoading()) {
            HeaderSection(state, editor, params)
        }
        EditorContent(state, tabs, editor, params)
    }

    @Composable
    private fun DevicesSection(
        state: DeviceState,
        editor: SuiteEditorState,
        params: CaseLinkParams
    ) {
        val store = params.getPluginStore()
        val pinnedIds = store.getPinnedIds().collectAsState()
        val infoMap = state.getItems()
        val pinnedKeys = readHidden(pinnedIds)
        ItemListPanel(infoMap, pinnedKeys, { query -> onSearchQuery(store, query) },
            { sort -> onSortChanged(store, sort) },
            { group -> onGroupChanged(store, group) },
            { filter -> onFilterPicked(store, filter) },
            { onRefresh(state) }, { showDevices(editor) },
            { hideDevices(editor) })
    }

    @Composable
    private fun HeaderSection(
        state: DeviceState,
        editor: SuiteEditorState,
        params: CaseLinkParams
    ) {
        val store = params.getPluginStore()
        val pinnedIds = store.getPinnedIds().collectAsState()
        val items = params.getCommandStore().getRecords().collectAsState()
        val released = params.getProfileStore().getProfile().collectAsState()
        val nav = params.getNavigator()
        val infoMap = state.getItems()
        val selected = state.getConnectedDevice()
        val pinnedKeys = readPinned(pinnedIds)
        val products = readItems(items)
        val catalog = readProfile(released)
        // With no profile loaded, or no ids on it, empty strings are passed on instead of null.
        val androidId = catalog?.androidPackageId.orEmpty()
        val iosId = readProfile(released)?.iosAppId.orEmpty()
        SettingsDialog(nav, { hideBanner(editor) }, editor.getTab(), infoMap, selected,
            pinnedKeys, { c -> onQuerySubmitted(store, c) },
            { q -> onSortSelected(store, q) },
            { c -> onGroupSelected(store, c) },
            { it -> onFilterSelected(store, it) }, { onReload(state) }, products,
            { entry -> onDeviceSearch(params, entry) }, { onClearFilters(params) }, androidId,
            iosId)
    }

    /**
     * These readers take State.value during composition, so the calling composable recomposes when
     * the collected flow emits.
     */
    private fun readSelected(state: State<Set<String>>): Set<String> = state.value

    private fun readHidden(state: State<Set<String>>): Set<String> = state.value

    private fun readPinned(state: State<Set<String>>): Set<String> = state.value

    private fun readItems(state: State<List<CommandRecord>>): List<CommandRecord> = state.value

    private fun readProfile(state: State<AppProfile?>): AppProfile? = state.value

    private fun clearSelection(editor: SuiteEditorState) {
        editor.setDialogOpen(false)
    }

    /**
     * The tab is previewed before the screen resets, as in onRunCommand.
     */
    private fun onSearch(tabs: TabsState, requestText: String) {
        tabs.previewTab(requestText)
        tabs.setScreen(FlowEvent.Reset)
    }

    private fun onSendCommand(tabs: TabsState, requestKey: String) {
        tabs.showTarget(PipelineUnits2.PipelineRef(requestKey))
    }

    private fun onSendAction(tabs: TabsState, stepId: String) {
        tabs.showTarget(PipelineUnits2.ChainRef(stepId))
    }

    private fun onItemClick(state: DeviceState, device: String) {
        state.getActions().getOnItemClick().invoke(device)
    }

    /**
     * Order matters: the id returned by the run action is previewed first, the screen reset after,
     * and drafts cleared last so the request's draft values are no longer needed.
     */
    private fun onRunCommand(
        state: DeviceState,
        tabs: TabsState,
        editor: SuiteEditorState,
        request: CommandRequest
    ) {
        val id = state.getActions().getOnRunCommand().invoke(
            request.getTitle(),
            request.getCommand(),
            request.getTarget(),
            request.getSchedule().getCode()
        )
        tabs.previewTab(id)
        tabs.setScreen(FlowEvent.Reset)
        editor.clearDrafts()
    }

    private fun hideDialog(editor: SuiteEditorState) {
        editor.setPending(false)
    }

    /**
     * Pending is cleared before opening the license tab, so the uninstall dialog closes instead of
     * staying over the new tab.
     */
    private fun showLicense(editor: SuiteEditorState) {
        editor.setPending(false)
        editor.openTab("license")
    }

    private fun clearDetails(editor: SuiteEditorState) {
        editor.setSelectedItem(null)
    }

    private fun onFilterChanged(tabs: TabsState, target: FilterOption) {
        tabs.showTarget(toSelectionKey(target))
    }

    /**
     * Yields null when there is no details entry for the key or its length is zero or negative, so
     * zero-length entries show no size rather than a stale byte count.
     */
    private fun lookupSize(state: DeviceState, key: String): Long? =
        state.getDetails()[key]
            ?.takeIf { it.getLength() > 0L }
            ?.getSizeBytes()

    private fun onSearchQuery(store: CaseScenario2.PluginSectionStore, query: String) {
        store.setQuery(query)
    }

    private fun onSortChanged(store: CaseScenario2.PluginSectionStore, sort: String) {
        store.setSort(sort)
    }

    private fun onGroupChanged(store: CaseScenario2.PluginSectionStore, group: String) {
        store.setGroup(group)
    }

    private fun onFilterPicked(store: CaseScenario2.PluginSectionStore, filter: String) {
        store.setFilter(filter)
    }

    private fun onRefresh(state: DeviceState) {
        state.getActions().getOnRefresh().invoke()
    }

    /**
     * Saving is turned off first so this section stops composing once the devices tab opens.
     */
    private fun showDevices(editor: SuiteEditorState) {
        editor.setSaving(false)
        editor.openTab("devices")
    }

    private fun hideDevices(editor: SuiteEditorState) {
        editor.setSaving(false)
    }

    private fun hideBanner(editor: SuiteEditorState) {
        editor.setLoading(false)
    }

    /**
     * These handlers call the same store setters as DevicesSection's handlers, so both panels
     * drive one shared query, sort, group and filter.
     */
    private fun onQuerySubmitted(store: CaseScenario2.PluginSectionStore, value: String) {
        store.setQuery(value)
    }

    private fun onSortSelected(store: CaseScenario2.PluginSectionStore, value: String) {
        store.setSort(value)
    }

    private fun onGroupSelected(store: CaseScenario2.PluginSectionStore, value: String) {
        store.setGroup(value)
    }

    private fun onFilterSelected(store: CaseScenario2.PluginSectionStore, value: String) {
        store.setFilter(value)
    }

    private fun onReload(state: DeviceState) {
        state.getActions().getOnRefresh().invoke()
    }

    private fun onDeviceSearch(params: CaseLinkParams, entry: String) {
        params.getCommandStore().search(entry)
    }

    private fun onClearFilters(params: CaseLinkParams) {
        params.getCommandStore().clearFilters()
    }

}
