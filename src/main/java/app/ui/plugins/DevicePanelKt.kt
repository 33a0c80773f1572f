/*
 * Builds the panel's top chrome: a top bar and two popups, all drawn in one Box. The bar's
 * callbacks call small helpers that either flip flags on SuiteEditorState or forward to
 * DeviceStore, the device commands or the resource provider. When devicePickerOpen or
 * projectSwitcherOpen changes, recomposition shows or hides the device picker at the top end and
 * the version section at the top start. One collected update-info State feeds both the settings
 * badge and the choice of settings tab.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens

@Composable
fun DevicePanel(
    deviceState: DeviceState,
    tabsState: TabsState,
    suiteEditor: SuiteEditorState,
    caseLink: CaseLinkParams,
    entry: DeviceEntry?,
    versions: List<DeviceEntry>,
    panelParams: FlowContext,
) {
    // The State object, not its value, goes to openSettings, so a settings click reads the update
    // info current at click time rather than the value from the last composition.
    val update = caseLink.navigator.updateInfo.collectAsState()
    Box(modifier = Modifier) {
        
            val selectedDevice = deviceState.selectedDevice
            val activeRoute = entry?.label
            val chainSession = panelParams.gitSession
            val onOpenPalette = { openPalette(suiteEditor) }
            val onOpenSettings = { openSettings(suiteEditor, update) }
            val onLicense = { setLicenseTab(suiteEditor) }
            val onToggleDevicePicker = { toggleDevicePicker(suiteEditor) }
            val onToggleProjectSwitcher = { toggleProjectSwitcher(suiteEditor) }
            // The profiles button calls caseLink.onRun directly, with no helper around it.
            val onRun = caseLink.onRun
            // Null when panelParams has no git session, so TopBar gets no change content instead of an
            // empty slot.
            val changeContent: (@Composable () -> Unit)? = chainSession?.let { session ->
                @Composable { ChangeEntry(session, entry, tabsState) }
            }
            // Reading update.value in this argument subscribes DevicePanel, so the settings badge
            // follows changes to updateInfo.
            TopBar(
                device = selectedDevice,
                folderLabel = activeRoute,
                onSearchClick = onOpenPalette,
                onSettingsClick = onOpenSettings,
                onActionClick = onLicense,
                onDeviceClick = onToggleDevicePicker,
                onFolderClick = onToggleProjectSwitcher,
                onProfilesClick = onRun,
                content = changeContent,
                settingsUpdateAvailable = (update.value != null), 
            )
        // The device picker exists only while devicePickerOpen is true; toggleDevicePicker flips it and the
        // picker's dismiss clears it, which removes the picker from composition.
        if (suiteEditor.devicePickerOpen) {
            TopEndSection(deviceState, suiteEditor)
        }

        // The version section is driven by projectSwitcherOpen in the same way, so both popups can show at
        // once, anchored to opposite top corners.
        if (suiteEditor.projectSwitcherOpen) {
            TopStartSection(suiteEditor, caseLink, entry, versions)
        }
    }
}

@Composable
private fun BoxScope.TopEndSection(
    deviceState: DeviceState, 
    suiteEditor: SuiteEditorState,
) {
    // The picker sits in the top-end corner, below the chrome's top inset and 56.dp in from the
    // end edge.
    Box(
        modifier =
                Modifier.align(Alignment.TopEnd)
                        .padding(top = ConductorChromeTokens.topInset(), end = 56.dp)
    ) {
        // Devices and the current selection come from deviceState, but missingTools is collected
        // from DeviceStore's state. The picker therefore also recomposes when the store changes.
        // onManage sets devicesOpen and leaves devicePickerOpen as it is.
        DevicePickerPopup(
            devices = deviceState.devices,
            tools = DeviceStore.state().collectAsState().value.missingTools,
            selected = deviceState.selectedDevice,
            onDismiss = { closeDevicePicker(suiteEditor) },
            onSelect = { device -> onDeviceSelected(deviceState, device) },
            onRefresh = { refreshDevices(deviceState) },
            onManage = { openDeviceList(suiteEditor) },
        )
    }
}

@Composable
private fun BoxScope.TopStartSection(
    suiteEditor: SuiteEditorState, 
    caseLink: CaseLinkParams,
    entry: DeviceEntry?,
    versions: List<DeviceEntry>,
) {
    // Start padding is the chrome's start inset plus 14.dp, so this section lines up away from the
    // leading edge.
    Box(
        modifier =
                Modifier.align(Alignment.TopStart)
                        .padding(
                            start = ConductorChromeTokens.startInset() + 14.dp,
                            top = ConductorChromeTokens.topInset(),
                        )
    ) {
        // The active version is matched by entry id. Choosing a version only selects the project
        // here; the switcher closes through onDismiss or the bar's toggle.
        VersionSection(
            versions = versions,
            activeVersionId = entry?.id,
            onDismiss = { closeProjectSwitcher(suiteEditor) },
            onSelectVersion = { entry -> selectProject(caseLink, entry) },
            onCloseAll = caseLink.onDismiss,
            onClearVersion = { closeProject(caseLink) },
        )
    }
}

/**
 * A null result means no update is pending.
 */
private fun readUpdate(state: State<UpdateInfo?>): UpdateInfo? {
    return state.value
}

/**
 * The refresh goes through the shared DeviceStore and not through deviceState's commands.
 */
private fun refreshDevices(deviceState: DeviceState) {
    DeviceStore.refresh()
}

/**
 * Joining a device does not change devicePickerOpen.
 */
private fun onDeviceSelected(deviceState: DeviceState, device: ConnectedDevice) {
    deviceState.commands.joinDevice(device)
}

private fun closeProject(caseLink: CaseLinkParams) {
    caseLink.resourceProvider.closeProject()
}

/**
 * Only the entry's id is passed to the resource provider.
 */
private fun selectProject(caseLink: CaseLinkParams, entry: DeviceEntry) {
    caseLink.resourceProvider.selectProject(entry.id)
}

private fun openPalette(suiteEditor: SuiteEditorState) {
    suiteEditor.paletteOpen = true
}

/**
 * The tab follows the update info at click time: with a pending update the "updates" tab opens,
 * and with null the "appearance" tab opens.
 */
private fun openSettings(suiteEditor: SuiteEditorState, state: State<UpdateInfo?>) {
    suiteEditor.openSettings(if (readUpdate(state) != null) "updates" else "appearance")
}

private fun setLicenseTab(suiteEditor: SuiteEditorState) {
    suiteEditor.openSettings("license")
}

/**
 * Each call inverts the flag, so two clicks return to the starting state.
 */
private fun toggleDevicePicker(suiteEditor: SuiteEditorState) {
    suiteEditor.devicePickerOpen = !suiteEditor.devicePickerOpen
}

private fun toggleProjectSwitcher(suiteEditor: SuiteEditorState) {
    suiteEditor.projectSwitcherOpen = !suiteEditor.projectSwitcherOpen
}

/**
 * Unlike toggleDevicePicker, this always ends with the picker closed, whatever the current state.
 */
private fun closeDevicePicker(suiteEditor: SuiteEditorState) {
    suiteEditor.devicePickerOpen = false
}

private fun openDeviceList(suiteEditor: SuiteEditorState) {
    suiteEditor.devicesOpen = true
}

private fun closeProjectSwitcher(suiteEditor: SuiteEditorState) {
    suiteEditor.projectSwitcherOpen = false
}

/**
 * A null entry is sent as an empty entryId rather than null. A full reset calls
 * tabsState.showChanges.
 */
@Composable
private fun ChangeEntry(chainSession: ChainLinkSession, entry: DeviceEntry?, tabsState: TabsState) {
    ChangeRow(
        session = chainSession,
        entryId = entry?.label ?: "",
        onFullReset = tabsState::showChanges,
    )
}
