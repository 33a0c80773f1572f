package app.ui.plugins

/**
 * Opens a new draft from the pair that [TabsState.resolveTitle] yields
 * for the given device.
 */
fun openNewFlow(tabs: TabsState, editor: SuiteEditorState, device: DeviceState) {
    // Destructuring is positional: the first component goes in as scope and the second as element,
    // in openDraft's parameter order.
    val (scope, element) = tabs.resolveTitle(device)
    editor.openDraft(scope, element)
}

/**
 * Dispatches an action through the [ActionId] enum. The `when` is
 * exhaustive, so adding a new [ActionId] forces this function to handle it.
 */
fun dispatchAction(action: ActionId, tabs: TabsState, editor: SuiteEditorState, device: DeviceState) {
    when (action) {
        ActionId.OPEN_DIALOG -> editor.paletteOpen = true
        ActionId.NEW_FLOW -> openNewFlow(tabs, editor, device)
        ActionId.SYNC_SELECTION -> tabs.closeActiveTab()
        ActionId.TOGGLE_EXPANDED -> tabs.panelExpanded = !tabs.panelExpanded
        ActionId.TOGGLE_VISIBLE -> tabs.asideVisible = !tabs.asideVisible
        ActionId.TOGGLE_PANEL -> toggleRunConsole(tabs)
        ActionId.OPEN_APPEARANCE -> editor.openSettings("appearance")
        ActionId.OPEN_SHORTCUTS -> editor.openSettings("shortcuts")
        ActionId.RESET_APPEARANCE -> AppearanceStore.reset()
        ActionId.GO_HOME -> tabs.screen = Screen.Home
        ActionId.GO_FLOWS -> tabs.screen = Screen.Flows
        ActionId.RECORD_TIMESTAMP -> requestReformat(tabs, editor)
        ActionId.RESET_AND_RUN -> splitEditor(tabs)
    }
}

/** Toggles the Run console and shows the Flows screen when it opens. */
private fun toggleRunConsole(tabs: TabsState) {
    // The check below reads the value after the toggle, so Flows is shown only when the console
    // opens, not when it closes.
    tabs.consoleExpanded = !tabs.consoleExpanded
    if (tabs.consoleExpanded) tabs.screen = Screen.Flows
}

/** Shows the Flows screen and toggles the split editor. */
private fun splitEditor(tabs: TabsState) {
    // The screen is set before the toggle, so whatever the toggle triggers runs with Flows already
    // showing.
    tabs.screen = Screen.Flows
    tabs.toggleSplit()
}

/**
 * Stamps the current time when the Flows screen is showing and either a
 * flow is selected or the split has a selected tab.
 */
private fun requestReformat(tabs: TabsState, editor: SuiteEditorState) {
    // A selection that is neither a FlowRef nor a selected tab in the split records nothing.
    if (tabs.screen == Screen.Flows && (tabs.selection is PipelineSelection.FlowRef || tabs.split.hasSelected)) {
        // A nanoTime value is only meaningful when compared with another nanoTime reading, not as
        // wall-clock time.
        editor.endTime = System.nanoTime()
    }
}

/**
 * Builds the command menu items. The Plugins entry is only included
 * when [onPlugins] is given.
 */
fun buildMenuItems(
    tabs: TabsState,
    editor: SuiteEditorState,
    device: DeviceState,
    onProfiles: () -> Unit,
    onPlugins: (() -> Unit)?,
): List<MenuItem> = listOfNotNull(
    MenuItem("New flow…", "⌘N") {
        // Calls openNewFlow directly, with the same effect as dispatching NEW_FLOW.
        openNewFlow(tabs, editor, device)
    },
    MenuItem("Go to Home") { tabs.screen = Screen.Home },
    MenuItem("Go to Flows") { tabs.screen = Screen.Flows },
    MenuItem("Toggle Inspector", "⌥I") { tabs.panelExpanded = !tabs.panelExpanded },
    MenuItem("Toggle Commands panel", "⌥C") { tabs.asideVisible = !tabs.asideVisible },
    MenuItem("Toggle Run console") {
        // Unlike TOGGLE_PANEL, this switches to Flows whether the console opens or closes.
        tabs.consoleExpanded = !tabs.consoleExpanded
        tabs.screen = Screen.Flows
    },
    MenuItem("Reformat file", "⌥⌘L", ::dispatchReformat),
    MenuItem("Split editor", "⌘\\", ::dispatchSplitEditor),
    MenuItem("Toggle project column") { tabs.navCollapsed = !tabs.navCollapsed },
    MenuItem("Toggle navigation position", action = ::switchNavigationSide),
    MenuItem("Manage devices…") { editor.devicesOpen = true },
    MenuItem("App profiles…", action = onProfiles),
    onPlugins?.let { MenuItem("Plugins…", action = it) },
    MenuItem("Switch project…") { editor.projectSwitcherOpen = true },
    MenuItem("Settings…", "⌘,") { editor.openSettings("appearance") },
)

/** Dispatches [ActionId.RECORD_TIMESTAMP] through [ActionDispatcher]. */
private fun dispatchReformat() = ActionDispatcher.dispatch(ActionId.RECORD_TIMESTAMP)

/** Dispatches [ActionId.RESET_AND_RUN] through [ActionDispatcher]. */
private fun dispatchSplitEditor() = ActionDispatcher.dispatch(ActionId.RESET_AND_RUN)

/**
 * Calls the same AppearanceStore.reset() that RESET_APPEARANCE uses.
 */
private fun switchNavigationSide() = AppearanceStore.reset()
