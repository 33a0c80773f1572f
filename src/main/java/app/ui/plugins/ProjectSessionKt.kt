/*
 * Opens a project session for the Compose UI on a background thread, keeps it while the composable
 * stays on that project, and closes it when the project changes or the composable leaves.
 * rememberSession drives runWhenReady with openSession. openSession builds the profiles, parameter
 * profiles and translations, and for a named project also a workspace, timing each step.
 * SessionEffect then wires an open workspace into the network repository and the plugin registry.
 * BackgroundEffect resets the registry, passes null to the repository and emits Closed. The
 * file-level currentProject outlives sessions, so the network log is cleared only when the project
 * actually switches.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * Holds the last project name that SessionEffect installed plugins for. It is null until the first
 * install, so the first project opened never clears the network log.
 */
private var currentProject: String? = null

@Composable
internal fun rememberSession(projectName: String?, onShowWorkspace: () -> Unit): ProjectSession? {
    // Lets the long-running producer call the latest onShowWorkspace without restarting when the
    // lambda changes.
    val showWorkspace = rememberUpdatedState(onShowWorkspace)
    // Keyed on projectName, so a change cancels the producer, whose finally closes the old
    // session, and then opens a new one. A session is ready when no project was asked for or when
    // its workspace opened. Otherwise onShowWorkspace runs, the session is closed at once, and the
    // state stays null.
    val session by produceState<ProjectSession?>(initialValue = null, projectName) {
        runWhenReady(
            get = { openSession(projectName) },
            ready = { projectName == null || it.workspace != null },
            onDone = ProjectSession::close,
            onWait = { showWorkspace.unwrapCallback().invoke() },
            onReady = { value = it },
        )
    }
    return session
}

// Loads the value off the caller's thread. A ready value is published and held until cancellation,
// otherwise onWait runs. The loaded value is always released through onDone.
internal suspend fun <S> runWhenReady(
    get: () -> S,
    ready: (S) -> Boolean,
    onDone: (S) -> Unit,
    onWait: () -> Unit,
    onReady: (S?) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Clears the published value first, so callers never see the previous result while the next
    // one loads.
    onReady(null)
    // Carries the loaded value out of withContext so finally can still release it if cancellation
    // lands after get returned but before publishing.
    val holder = AtomicReference<S?>(null)
    try {
        withContext(dispatcher) { holder.set(get()) }
        // If get yields null, this throws, and finally has nothing to release.
        val session = checkNotNull(holder.get())
        if (ready(session)) {
            onReady(session)
            // Suspends until the caller's scope is cancelled; finally then runs onDone on the
            // published value without publishing null again.
            awaitCancellation()
        }
        // On the not-ready path, onWait runs, finally releases the value immediately, and the last
        // value given to onReady stays null.
        onWait()
    } finally {
        holder.get()?.let(onDone)
    }
}

private fun State<() -> Unit>.unwrapCallback(): () -> Unit = value

@Composable
internal fun BackgroundEffect() {
    // Keyed on Unit, so this runs once each time the composable enters composition.
    LaunchedEffect(Unit) {
        PluginRegistry.reset()
        NetworkState.repository.attach(null)
        EventFlows.emit(ProjectEvent.Closed)
    }
}

@Composable
internal fun SessionEffect(session: ProjectSession) {
    val workspace = session.workspace
    // The network link follows the device list as it changes while the workspace is open.
    LaunchedEffect(workspace) { workspace?.devices?.collect { NetworkState.repository.attach(it) } }
    LaunchedEffect(workspace) {
        // Attaches the current device list at once rather than waiting for the collector above.
        // With no workspace, it passes null and clears the registry.
        NetworkState.repository.attach(workspace?.devices?.value)
        if (workspace == null) {
            PluginRegistry.reset()
            return@LaunchedEffect
        }
        addWelcomeIfEmpty(workspace)
        val pluginTimer = System.nanoTime()
        PluginRegistry.reset()
        // Example: opening A and then B clears the log. Opening A, then no project, then A again
        // does not, because currentProject is only updated once a workspace is open.
        if (currentProject != null && currentProject != session.projectName) {
            NetworkLogStore.clear()
        }
        currentProject = session.projectName
        PluginRegistry.setProvider { ConsoleIdProvider.currentId() }
        // Retry until the registry yields a snapshot for the current time.
        var snapshot: PluginSnapshot? = null
        // Each retry reads a fresh wall time, and there is no delay between attempts.
        while (snapshot == null) {
            val wallMs = PluginRegistry.nowMillis()
            snapshot = withContext(Dispatchers.IO) { PluginRegistry.snapshotAt(wallMs) }
        }
        // Installs the context and snapshot before setPlugins hands the plugin list to the
        // registry.
        PluginRegistry.install(createPluginContext(session, workspace), snapshot)
        PluginRegistry.setPlugins(
            CorePlugins.create(
                workspace,
                { ParamMapper.map(session.translations.summary.value.summary()) },
                { session.paramProfiles.values().value },
            ) +
                ExtraPlugins.create() +
                ProjectPlugins.create(workspace) +
                WorkspacePlugins.create(workspace) +
                ToolPlugins.create(workspace) +
                SettingsPlugins.create(workspace, session.appProfiles) +
                ReportPlugins.create(workspace) +
                DebugPlugins.create() +
                LogPlugins.create() +
                ScenarioPlugins.create(workspace, session.appProfiles, session.paramProfiles, session.translations),
        )
        // Records the plugin setup time and closes the timer that openSession started, so the
        // switch time covers both loading and plugin setup.
        session.timer.addDuration("plugins", System.nanoTime() - pluginTimer)
        session.timer.finish()
        EventFlows.emit(ProjectEvent.Opened(session.projectName.orEmpty()))
        // Registers with the effect bus only after Opened has been emitted.
        EffectBus.register(PluginRegistry)
    }
}

/**
 * Builds the profiles, parameter profiles and translations even when projectName is null, and
 * exceptions from these steps propagate. A workspace failure is logged and shown as a notification
 * instead, and the session comes back with a null workspace, which rememberSession treats as not
 * ready.
 */
private fun openSession(projectName: String?): ProjectSession {
    val timer = ProjectSwitchTimer(projectName)
    val appProfiles = timer.measure("app profiles") { newAppProfiles(projectName) }
    val paramProfiles = timer.measure("param profiles") { newParamProfiles(projectName) }
    val translations = timer.measure("translations") { newTranslations(projectName) }
    var workspace: AppStore? = null
    try {
        if (projectName != null) {
            workspace = openProjectViewModel(projectName, timer, appProfiles, paramProfiles, translations)
        }
    } catch (e: Exception) {
        AppLogger.e("ProjectSession", "Could not open project $projectName", e)
        AppNotifications.error("Could not open this project", e.message ?: e::class.simpleName)
    }
    return ProjectSession(projectName, timer, appProfiles, paramProfiles, translations, workspace)
}

private fun openProjectViewModel(
    projectName: String?,
    timer: ProjectSwitchTimer,
    appProfiles: AppProfiles,
    paramProfiles: PanelState,
    translations: ScreenTheme,
): AppStore {
    val storage = timer.measure("project storage") { getProjectStorage(projectName) }
    // Times the whole view-model construction under its own label, separately from the storage
    // lookup.
    return timer.measure("E2eViewModel") {
        createProjectViewModel(storage, projectName, appProfiles, paramProfiles, translations)
    }
}

private fun createProjectViewModel(
    storage: ProjectStorage,
    projectName: String?,
    appProfiles: AppProfiles,
    paramProfiles: PanelState,
    translations: ScreenTheme,
): AppStore =
    AppStore(
        scenarios = storage.dirs(),
        workflows = storage.views(),
        projectName = { getProjectName(appProfiles) },
        paramProfiles = { getParamProfileList(paramProfiles) },
        selectedProfile = { getParamProfileState(paramProfiles) },
        translations = { getTranslationState(translations) },
        catalog = { getParamCatalog(paramProfiles) },
        projectRoot = { getProjectPath(appProfiles) },
        currentLink = ::currentLink,
        storageRoots = storage.configs(),
        storageKv = storage.logs(),
        initialProject = projectName,
    )

private fun createPluginContext(
    session: ProjectSession,
    workspace: AppStore,
): PluginContext =
    PluginContext(
        workspace.linkState.links,
        workspace.devices,
        DeviceStore,
        session.appProfiles,
        { getProjectName(session.appProfiles) },
        session.appProfiles.pathFlow(),
        session.appProfiles.idFlow(),
        EventFlows.events(),
        PluginRegistry.statusFlow(),
        session.projectName,
        session.projectName?.let { ProjectLocation.of(it).file },
        { ProjectCatalogFactory.create(workspace) },
        { request -> ScenarioOpener.openScenario(workspace, session.projectName, request) },
        { PluginSuiteRunner.suiteSummaries(workspace) },
        { suiteId, caseId -> PluginSuiteRunner.runSuite(workspace, suiteId, caseId) },
        PluginSuiteRunner::openHome,
        { id -> PluginSuiteRunner.openPlugin(id) },
        { type, fields -> Analytics.track(type, fields) },
        { projectId -> ConsoleIdProvider.isAllowed(projectId) },
    )

/**
 * Returns a reference only when the active link is at a RunStep that has no target and has slots.
 * Every other case returns null.
 */
private fun currentLink(): LinkRef? {
    val runtime = ActiveLinkHolder.current()?.flow()?.value
    val step = runtime as? LinkState.RunStep ?: return null
    if (step.target() != null) {
        return null
    }
    return step.slots()?.let { LinkRef(it.id(), it.label()) }
}

private fun getProjectStorage(projectName: String?): ProjectStorage = ProjectStorages.forProject(projectName)

private fun newAppProfiles(projectName: String?): AppProfiles = AppProfiles(projectName)

private fun newParamProfiles(projectName: String?): PanelState = PanelState(projectName)

private fun newTranslations(projectName: String?): ScreenTheme = ScreenTheme(projectName)

private fun getProjectName(appProfiles: AppProfiles): String? = appProfiles.name

private fun getProjectPath(appProfiles: AppProfiles): String? = appProfiles.path()

private fun getParamProfileList(paramProfiles: PanelState): List<*> = paramProfiles.reports.value

private fun getParamProfileState(paramProfiles: PanelState): ReportState = paramProfiles.report.value

private fun getTranslationState(translations: ScreenTheme): SummaryState = translations.summary.value

/**
 * Rebuilds the catalog from the current reports, values and mode on every call.
 */
private fun getParamCatalog(paramProfiles: PanelState): ParamCatalog =
    CatalogFactory.create(paramProfiles.reports.value, paramProfiles.values().value, paramProfiles.mode)

/**
 * Only acts when the workspace has no modules: it selects "main" and launches the welcome sample
 * in the first module. If there are still no modules after the selection, nothing is launched.
 */
private fun addWelcomeIfEmpty(workspace: AppStore) {
    if (workspace.modules.value.isNotEmpty()) {
        return
    }
    workspace.select("main")
    val flow = workspace.modules.value.firstOrNull() ?: return
    workspace.launch(flow.id, "welcome", sampleFlow)
}
