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
    // Kept as State rather than its value so the tab-label click reads the update present at click
    // time, not the one seen at the last recomposition.
    val update = caseLink.navigator.updateInfo.collectAsState()
    Box(modifier = Modifier) {
        
            val selectedDevice = deviceState.selectedDevice
            val activeRoute = entry?.label
            val chainSession = panelParams.gitSession
            val onEnable = { enableOption(suiteEditor) }
            val onSetTabLabel = { setTabLabel(suiteEditor, update) }
            val onLicense = { setLicenseTab(suiteEditor) }
            val onToggleOption = { toggleOption(suiteEditor) }
            val onToggleSecond = { toggleSecondOption(suiteEditor) }
            val onRun = caseLink.onRun
            // Null when panelParams has no git session, so TopBar gets no change content instead of an
            // empty slot.
            val changeContent: (@Composable () -> Unit)? = chainSession?.let { session ->
                @Composable { ChangeEntry(session, entry, tabsState) }
            }
            TopBar(
                device = selectedDevice,
                folderLabel = activeRoute,
                onSearchClick = onEnable,
                onSettingsClick = onSetTabLabel,
                onActionClick = onLicense,
                onDeviceClick = onToggleOption,
                onFolderClick = onToggleSecond,
                onProfilesClick = onRun,
                content = changeContent,
                settingsUpdateAvailable = (update.value != null), 
            )
        // The device picker exists only while devicePickerOpen is true; toggleOption flips it and the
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
    Box(
        modifier =
                Modifier.align(Alignment.TopEnd)
                        .padding(top = ConductorChromeTokens.topInset(), end = 56.dp)
    ) {
        DevicePickerPopup(
            devices = deviceState.devices,
            tools = DeviceStore.state().collectAsState().value.missingTools,
            selected = deviceState.selectedDevice,
            onDismiss = { disableOption(suiteEditor) },
            onSelect = { device -> onDeviceSelected(deviceState, device) },
            onRefresh = { onDeviceAction(deviceState) },
            onManage = { expandPanel(suiteEditor) },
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
    Box(
        modifier =
                Modifier.align(Alignment.TopStart)
                        .padding(
                            start = ConductorChromeTokens.startInset() + 14.dp,
                            top = ConductorChromeTokens.topInset(),
                        )
    ) {
        VersionSection(
            versions = versions,
            activeVersionId = entry?.id,
            onDismiss = { hideSecondOption(suiteEditor) },
            onSelectVersion = { entry -> onVersionSelected(caseLink, entry) },
            onCloseAll = caseLink.onDismiss,
            onClearVersion = { clearVersion(caseLink) },
        )
    }
}

private fun readUpdate(state: State<UpdateInfo?>): UpdateInfo? {
    return state.value
}

private fun onDeviceAction(deviceState: DeviceState) {
    DeviceStore.refresh()
}

private fun onDeviceSelected(deviceState: DeviceState, device: ConnectedDevice) {
    deviceState.commands.joinDevice(device)
}

private fun clearVersion(caseLink: CaseLinkParams) {
    caseLink.resourceProvider.closeProject()
}

private fun onVersionSelected(caseLink: CaseLinkParams, entry: DeviceEntry) {
    caseLink.resourceProvider.selectProject(entry.id)
}

private fun enableOption(suiteEditor: SuiteEditorState) {
    suiteEditor.paletteOpen = true
}

private fun setTabLabel(suiteEditor: SuiteEditorState, state: State<UpdateInfo?>) {
    // With an update pending the settings dialog opens on the updates tab, otherwise on
    // appearance; this reads the State passed in, so it follows later changes.
    suiteEditor.openSettings(if (readUpdate(state) != null) "updates" else "appearance")
}

private fun setLicenseTab(suiteEditor: SuiteEditorState) {
    suiteEditor.openSettings("license")
}

private fun toggleOption(suiteEditor: SuiteEditorState) {
    suiteEditor.devicePickerOpen = !suiteEditor.devicePickerOpen
}

private fun toggleSecondOption(suiteEditor: SuiteEditorState) {
    suiteEditor.projectSwitcherOpen = !suiteEditor.projectSwitcherOpen
}

/**
 * Sets false rather than toggling, so a dismiss can never reopen the picker.
 */
private fun disableOption(suiteEditor: SuiteEditorState) {
    suiteEditor.devicePickerOpen = false
}

private fun expandPanel(suiteEditor: SuiteEditorState) {
    suiteEditor.devicesOpen = true
}

private fun hideSecondOption(suiteEditor: SuiteEditorState) {
    suiteEditor.projectSwitcherOpen = false
}

@Composable
private fun ChangeEntry(chainSession: ChainLinkSession, entry: DeviceEntry?, tabsState: TabsState) {
    ChangeRow(
        session = chainSession,
        entryId = entry?.label ?: "",
        onFullReset = tabsState::showChanges,
    )
}
