/*
 * Compose side effects keep the tab and screen state in line with the device run data and the
 * plugin list, send analytics events when panels open or the screen changes, save the tab layout,
 * and show an update notification. Each LaunchedEffect restarts, cancelling its previous run,
 * whenever one of its keys changes. TabsState and SuiteEditorState are shared by several effects,
 * so a screen set here is also seen by the analytics and persistence effects.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow

@Composable
fun PluginEffects(tabs: TabsState, run: DeviceState, plugins: List<PluginDescriptor>) {
    // When the plugin list changes and the open screen belongs to a plugin that is no longer
    // listed, the screen falls back to Home.
    LaunchedEffect(plugins) {
        val current = tabs.screen
        if (current is Screen.Plugin && plugins.none { it.id == current.descriptor.id }) {
            tabs.screen = Screen.Home
        }
    }
    LaunchedEffect(run.units) {
        tabs.syncTabs(run)
    }
    // Chains and scenarios are keys only here, so a change to them re-checks the selection without
    // re-syncing tabs.
    LaunchedEffect(run.units, run.chains, run.scenarios) {
        tabs.ensureSelection(run)
    }
    LaunchedEffect(run.units, tabs.preview) {
        tabs.autoSelectFirst(run)
    }
}
@Composable
fun ScenarioEffects(params: CaseLinkParams, tag: String, tabs: TabsState, suite: SuiteEditorState) {
    val key = params.resourceProvider.requestedKey().collectAsState()
    // Selection is a key, so a request that arrives before a FlowRef is selected is handled once
    // the selection changes to one.
    LaunchedEffect(key.value, tag, tabs.selection) {
        val incoming = key.value ?: return@LaunchedEffect
        // Only requests whose key equals this tag are acted on.
        if (incoming != tag) return@LaunchedEffect
        when (tabs.selection) {
            is PipelineSelection.FlowRef -> {
                tabs.screen = Screen.Flows
                // The start time is reset before the resource opens.
                suite.startTime = System.currentTimeMillis()
                params.resourceProvider.open(incoming)
            }
            else -> Unit
        }
    }
}

@Composable
private fun trackOpened(key: String, eventName: String, isOpen: () -> Boolean) {
    LaunchedEffect(key) {
        // Collection runs until the key changes or the composable leaves; on restart the current
        // value becomes the new baseline, so a panel that is already open is not counted again.
        openedChanges(isOpen).collect { Analytics.track(eventName) }
    }
}

@Composable
fun InspectorEffects(tag: String, tabs: TabsState, suite: SuiteEditorState) {
    trackOpened(tag, "inspector_opened") { tabs.panelExpanded }
    trackOpened(tag, "editor_split_opened") { tabs.split.focused }
    trackOpened(tag, "plugins_dialog_opened") { suite.pluginsOpen }
    LaunchedEffect(tag) {
        observeStateKeys { tabs.screen }.collect { name ->
            Analytics.track("tab_opened", mapOf("tab" to name))
        }
    }
}

// Emits the key of each newly shown screen, skipping the one shown at start.
fun observeStateKeys(screen: () -> Screen): Flow<String> =
    snapshotFlow { stateKeyOf(screen()) }.drop(1)

/**
 * Plugin screens are keyed by descriptor id, so moving from one plugin to another still counts as
 * a new screen.
 */
fun stateKeyOf(screen: Screen): String = when (screen) {
    is Screen.Plugin -> screen.descriptor.id
    else -> screen.key
}

// Emits once each time isOpen goes from false to true.
fun openedChanges(isOpen: () -> Boolean): Flow<Unit> = flow {
    // The baseline is read before collecting, and snapshotFlow first emits the current value,
    // which equals it, so nothing is emitted at start; false then true emits once, true then true
    // emits nothing.
    var previous = isOpen()
    snapshotFlow(isOpen).collect { current ->
        if (current && !previous) emit(Unit)
        previous = current
    }
}

@Composable
fun syncToolTabs(tag: String, tabs: TabsState) {
    // Any change to these fields rewrites the stored snapshot, passing the stored value to
    // toSnapshot so fields not in the snapshot are carried over.
    LaunchedEffect(tag, tabs.screen, tabs.tabs, tabs.split.items, tabs.selection, tabs.panelExpanded, tabs.asideVisible, tabs.consoleExpanded) {
        ToolTabsStore.update(tag) { tabs.toSnapshot(it) }
    }
    LaunchedEffect(tag, tabs.bottomPanelHeightDp) {
        // A height change restarts this effect and cancels the wait, so only a height held for 300
        // ms is written. Height is kept out of the snapshot effect above for this reason.
        delay(300)
        ToolTabsStore.update(tag) { it.copy(bottomPanelHeight = tabs.bottomPanelHeightDp.value) }
    }
}
@Composable
fun updateNotifier(params: CaseLinkParams, suite: SuiteEditorState) {
    val update = params.navigator.updateInfo.collectAsState()
    // Each distinct available version notifies at most once per launch, here or on the projects screen.
    LaunchedEffect(update.value?.version) {
        val incoming = update.value?.version ?: return@LaunchedEffect
        if (!params.navigator.isAvailable(incoming)) return@LaunchedEffect
        // The notification is shown only when announce returns true for this version.
        if (!params.navigator.announce(incoming)) return@LaunchedEffect
        AppNotifications.show(
            Notification(
                title = "Dev Scenario $incoming is available",
                subtitle = "You're on ${params.navigator.currentVersion}.",
                action = NotificationAction(
                    label = "View update",
                    action = { suite.openSettings("updates") },
                ),
            )
        )
    }
}
