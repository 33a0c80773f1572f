/*
 * Builds the app's main desktop window. It wires together a project repository, a chain store and
 * navigation actions, opens a session only for an active project that still exists, and starts
 * long-lived collectors in launched effects. Every close request goes through one quit entry. That
 * entry sets a remembered flag, runs teardown steps on a daemon thread, waits a bounded time and
 * then exits the application, even if teardown is still running. The window content is either a
 * themed placeholder or the projects screen, depending on whether a session exists, with one toast
 * host layered over both.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppLogger

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Root composable: the main window with its startup effects and quit handling. */
@Composable
fun DevScenarioApp(scope: ApplicationScope) {
    // Hands the shared project event flow to the chain store.
    val hub = remember {
        object : EventSource {
            override val events: SharedFlow<ProjectEvent> = EventFlows.events()
        }
    }
    val chain = remember { ChainStore(projectEvents = hub) }
    val repo = remember { ProjectRepository(Analytics::track) }
    val state by repo.state.collectAsState()
    // A stale active name that matches no project id becomes null, so no session is opened and
    // both window-state flags are false.
    val activeName = state.activeName?.takeIf { name -> state.projects.any { it.id == name } }
    val project = rememberSession(activeName) { repo.closeProject() }
    val actions = remember { NavigationActions() }
    val window = rememberWindowState(activeName != null, activeName != null)
    // Exactly one of the two effects is in composition at a time, chosen by whether a session was
    // produced.
    if (project != null) SessionEffect(project) else BackgroundEffect()
    LaunchProjectEffects(chain, actions)
    // The painter is built once. If the icon resource is missing, requireNotNull throws with this
    // message and composition fails at startup.
    val icon = remember {
        BitmapPainter(
            requireNotNull(DevBadgeIcon.appIcon) { "App icon missing from resources" }
                .toComposeImageBitmap(),
        )
    }
    val appearance by AppearanceStore.state().collectAsState()
    val quit = rememberQuitState(scope, chain)
    // SideEffect runs after every successful composition, so the navigation actions always hold
    // the quit lambda from the latest composition.
    SideEffect { actions.setQuitHandler(quit.onClick) }
    Window(onCloseRequest = quit.onClick, state = window, visible = !quit.isEnabled,
        title = AppFlavor.windowTitle(), icon = icon) {
        KillSwitchGate(quit.onClick) {
            WindowContent(window, project, chain, actions, repo, appearance, this)
        }
    }
}

/**
 * Returns the menu entry used for all quit paths: window close, kill switch and the navigation
 * actions' handler.
 */
@Composable
internal fun rememberQuitState(scope: ApplicationScope, chain: ChainStore): MenuEntry {
    val coroutineScope = rememberCoroutineScope()
    var quitting by remember { mutableStateOf(false) }
    // The guard makes repeated clicks during shutdown do nothing. Setting the flag recomposes the
    // caller.
    return MenuEntry(quitting) {
        if (!quitting) {
            quitting = true
            // Plugin reset runs synchronously on the calling thread, before any teardown is
            // launched.
            runSafely("plugins") { PluginRegistry.reset() }
            coroutineScope.launch {
                try {
                    // A daemon thread cannot keep the JVM alive if a step hangs past the wait
                    // below. Steps run in order, and each failure is only logged.
                    val teardown = thread(name = "quit-teardown", isDaemon = true) {
                        runSafely("project writes") { FlowRunner.flush() }
                        runSafely("server") { chain.stopServer() }
                        runSafely("sleep inhibitor") { SleepInhibitor.stop() }
                        runSafely("analytics") { Analytics.shutdown() }
                        runSafely("remote flags") { RemoteFlags.shutdown() }
                    }
                    // The wait runs on the IO dispatcher so the UI thread is not blocked. join
                    // returns after QUIT_WAIT_MS even if the thread is still running.
                    withContext(Dispatchers.IO) { teardown.join(QUIT_WAIT_MS) }
                    if (teardown.isAlive) {
                        AppLogger.w(
                            "DevScenarioApplication",
                            "Quit: teardown took over ${QUIT_WAIT_MS}ms; exiting anyway",
                        )
                    }
                } finally {
                    // Because this is in finally, the app also exits when the wait is interrupted
                    // or the coroutine is cancelled.
                    scope.exitApplication()
                }
            }
        }
    }
}

@Composable
private fun LaunchProjectEffects(
    chain: ChainStore, actions: NavigationActions,
) {
    // Each Unit-keyed effect starts once and is cancelled only when this composable leaves
    // composition. The stores receive this coroutine scope.
    LaunchedEffect(Unit) {
        DeviceStore.start(this)
        actions.start(this)
        SettingsStore.start(this)
    }
    LaunchedEffect(Unit) {
        ProjectFlowHandler(
            onAwaitingProject = { chain.awaitProject() },
            onFlushWrites = { withContext(Dispatchers.IO) { chain.flushWrites() } },
            setLicense = { valid -> PluginRegistry.setLicensed(valid) },
        ).handle(DialogHost.projectEvents())
    }
    LaunchedEffect(Unit) {
        DialogHost.entitlements()
            .collect { state -> PluginRegistry.setEntitlements(state) }
    }
    LaunchedEffect(Unit) {
        DialogHost.trialState().collect { PluginState.setOnTrial(it) }
    }
    // A pretended plan narrows what the gates allow (LicenseSimulator.narrow): hand it on again.
    LaunchedEffect(Unit) {
        // The emitted value is ignored. Each emission re-sends the current entitlements so the
        // registry applies them again.
        LicenseSimulator.pretended.collect { PluginRegistry.setEntitlements(DialogHost.entitlements().value) }
    }
}

@Composable
private fun WindowContent(
    window: WindowState,
    session: ProjectSession?,
    chain: ChainStore,
    actions: NavigationActions,
    repo: ProjectRepository,
    appearance: KeepAwakeState,
    scope: FrameWindowScope,
) {
    ProjectModifiers.attachWindow(window)
    // The minimum size is set once, on the first composition of the window content.
    LaunchedEffect(Unit) { scope.window.minimumSize = WindowSizes.clampedWindowSize() }
    LaunchedEffect(Unit) { ProjectModifiers.initialize() }
    LaunchedEffect(Unit) {
        TrackpadPinch.installPinchListener(scope.window.rootPane) { f -> ScaleController.applyZoom(f) }
    }
    WindowMenuBar(scope)
    bringToFrontEffect(scope, window)
    windowAppearanceEffect(scope, appearance.appearance)
    if (session == null) {
        ThemedContent(
            appearance.appearance, appearance.options, appearance.status, DevBadgeContent.getBoxContent(),
        )
    } else {
        ProjectsScreen(
            chain, session.workspace, session.appProfiles, session.paramProfiles,
            session.translations, actions, repo,
        )
    }
    // One toast area for the window, so a toast posted while one screen draws outlives the switch to the next.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) { ToastHost() }
}

/**
 * Upper bound on waiting for teardown: 5,000 ms, which is five seconds.
 */
private const val QUIT_WAIT_MS = 5_000L

/** Runs one shutdown step, logging so a failure cannot block the rest. */
private fun runSafely(step: String, block: () -> Unit) {
    // Catching Throwable, Errors included, lets the remaining shutdown steps still run after one
    // fails.
    try {
        block()
    } catch (t: Throwable) {
        AppLogger.e("DevScenarioApplication", "Quit: $step failed", t)
    }
}
