/*
 * Assembles the plugin workspace screen from the repository, plugin registry, analytics events and
 * device store, and keeps the tab and editor state that drives every effect and section. Effects
 * run on each composition before the layout, which is a focusable column holding a device panel, a
 * profile section and a status bar, with details content shown alongside. While the screen is
 * composed, it marks ActionDispatcher as open and routes dispatched actions into the current
 * state. Escape resets the editor only when it is idle.
 */
package app.ui.plugins

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.glassFill

/**
 * Only sets the editor's pluginsOpen; onDismiss is not called here.
 */
private fun openPluginsDialog(editor: SuiteEditorState) {
    editor.pluginsOpen = true
}

@Composable
fun PluginScreen(
    appStore: AppStore,
    chainStore: ChainStore,
    profiles: AppProfiles,
    panelState: PanelState,
    theme: ScreenTheme,
    onRun: () -> Unit,
    repository: ProjectRepository,
    onDismiss: () -> Unit,
    navigation: NavigationActions,
    modifier: Modifier = Modifier
) {
    // Bundles stores, callbacks and navigation into one object that is passed to the effects and
    // the sections below.
    val params = CaseLinkParams(appStore, chainStore, profiles, panelState, theme, navigation, repository, onRun, onDismiss)
    val runContext = rememberScreenState(appStore, chainStore, panelState, theme)
    val projectState = repository.state.collectAsState()
    // Null when activeName is null or matches no project id; for example, activeName "b" with
    // projects a and c gives null.
    val selected = projectState.value.activeName?.let { id -> projectState.value.projects.find { it.id == id } }
    val pluginContext = rememberCaseLinkState(selected, params)
    val pluginsState = PluginRegistry.plugins.collectAsState()
    val eventsState = AnalyticsLogger.events().collectAsState()
    val hasDevices = DeviceStore.state().collectAsState().value.hasDevices()
    val projectId = selected?.id
    // Tabs are rebuilt whenever the selected project changes. The flag is true only when a
    // project is selected and ToolTabsStore has no entry for it yet.
    val tabs = remember(projectId) { TabsState(
        ToolTabsStore.lookup(projectId),
        projectId != null && projectId !in ToolTabsStore.state().value.map.keys,
    ) }
    // Remembered without keys, so it outlives project switches, whereas tabs are rebuilt for each
    // projectId.
    val editor = remember { SuiteEditorState() }
    // Null when no devices are present, so dialogs and sections get no Plugins action.
    val openPlugins: (() -> Unit)? = if (hasDevices) {
        // Remembering the lambda keeps its identity stable across recompositions while devices
        // stay present.
        remember { { openPluginsDialog(editor) } }
    } else null
    PluginEffects(tabs, runContext, pluginsState.value)
    ScenarioEffects(params, projectId.orEmpty(), tabs, editor)
    InspectorEffects(projectId.orEmpty(), tabs, editor)
    updateNotifier(params, editor)
    syncToolTabs(projectId.orEmpty(), tabs)
    FlowScreen(tabs, editor, runContext, params, pluginsState.value, openPlugins)
    // Keyed on Unit, so the flag is set once on entry and cleared only when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        ActionDispatcher.workspaceOpen = true
        onDispose { ActionDispatcher.workspaceOpen = false }
    }
    val focusRequester = remember { FocusRequester() }
    // Runs once after the first composition, when the requester is already attached to the column,
    // so key events reach the Escape handler without a click.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Incoming actions are routed only while no run is busy, to the project and state on screen now.
    val route by rememberUpdatedState { value: ActionId ->
        if (!appStore.session.snapshot.value.isBusy()) dispatchAction(value, tabs, editor, runContext)
    }
    // The collector starts once. Calling through route, which rememberUpdatedState refreshes,
    // keeps it from using the tabs, editor and runContext captured at the first composition.
    LaunchedEffect(Unit) {
        ActionDispatcher.actions().collect { value -> route(value) }
    }
    CompositionLocalProvider(
        PluginTitleLocal provides { source -> tabs.resolveTitle(source) },
        // pluginSummary is compiled Compose code (PluginPanel2.java): called from Kotlin, the Compose compiler would hand it a second composer.
        PluginSummaryLocal provides PluginPanel2::class.java.getMethod("pluginSummary", Composer::class.java, Int::class.java).invoke(null, currentComposer, 0) as PluginSummary,
    ) {
        // Returns true, which consumes the event, only for a key-down Escape where resetIfIdle
        // succeeds. Because of short-circuiting, resetIfIdle is never called for other keys.
        val escKeyHandler = remember {
            { event: androidx.compose.ui.input.key.KeyEvent ->
                event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown
                    && event.key == androidx.compose.ui.input.key.Key.Escape
                    && editor.resetIfIdle()
            }
        }
        // focusRequester comes before focusable so that the requester targets this focusable node.
        Column(
            modifier = modifier.fillMaxSize().glassFill().focusRequester(focusRequester).focusable()
                .onPreviewKeyEvent(escKeyHandler),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The status bar is pinned while the session phase is SHOWN.
            val menus = appStore.session.phase.collectAsState().value
            DevicePanel(runContext, tabs, editor, params, selected, projectState.value.projects, pluginContext)
            HDivider()
            ProfileSection(runContext, tabs, editor, params, FlowScreenState(selected, eventsState.value, pluginContext, pluginsState.value, openPlugins))
            HDivider()
            PluginStatusBar(runContext, tabs, menus == SessionController.SessionPhase.SHOWN)
        }
        // Sits outside the Column but inside the provider, so it still sees both locals.
        AppDetailsScreen2.DetailsContent(runContext, tabs, editor, params, openPlugins, hasDevices)
    }
}

@Composable
private fun PluginStatusBar(runContext: DeviceState, tabs: TabsState, pinned: Boolean) {
    val status = computeRunStatus(runContext)
    // True if the selected pipeline has a run in progress or the bar is pinned.
    val hasFailures = isRunInProgress(runContext, tabs.selection) || pinned
    // Both server and relay indicators come from the same ready flag.
    val canRefresh = runContext.ready
    val running = runContext.ready
    // Keyed on tabs, so new callbacks are made only when tabs is rebuilt for another project.
    val onOpenConsole = remember(tabs) { { tabs.openConsole() } }
    val onRunTarget = remember(tabs) { { target: PipelineSelection -> tabs.openTargetFresh(target) } }
    StatusBar(status, hasFailures, serverUp = canRefresh, relayUp = running, onRun = onRunTarget, onRunConsoleClick = onOpenConsole)
}
