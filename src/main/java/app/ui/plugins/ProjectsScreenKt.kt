/*
 * Builds the projects screen: a themed shell whose body shows either a device section or, once
 * that is not needed, the project home or the open workspace, with dialogs and panels layered on
 * top. Whether the home or the workspace shows depends only on viewModel: null means home,
 * non-null means an open workspace. Which dialog is open is held in remembered MutableState flags
 * and a nullable title/message pair. Small private helpers read and write those flags and are
 * called from child callbacks and from an EffectBus callback. While the body is composed it keeps
 * a selection listener and a reset callback on EffectBus and removes them on dispose.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConfirmDialog
import java.io.File

/**
 * Calls readScreenState for each of ThemedContent's three arguments; all three reads see the same
 * snapshot, so they agree. The dialog state and handle from DialogHost.rememberDialogState are
 * passed to the body as they are.
 */
@Composable
fun ProjectsScreen(
    chainStore: ChainStore,
    viewModel: AppStore?,
    profiles: AppProfiles,
    panelState: PanelState,
    theme: ScreenTheme,
    navigation: NavigationActions,
    repository: ProjectRepository
) {
    val screenStateRaw = AppearanceStore.state().collectAsState()
    DialogHost.Setup()
    val (dialogState, dialogHandle) = DialogHost.rememberDialogState()

    // Reading .value during composition subscribes this composable to AppearanceStore, so a change
    // there recomposes the themed shell.
    fun readScreenState(): KeepAwakeState {
        return screenStateRaw.value
    }

    ThemedContent(
        readScreenState().appearance,
        readScreenState().options,
        readScreenState().status
    ) {
        ProjectsScreenBody(
            navigation = navigation,
            repository = repository,
            viewModel = viewModel,
            profiles = profiles,
            panelState = panelState,
            theme = theme,
            showDialog = dialogState,
            dialogObject = dialogHandle,
            chainStore = chainStore
        )
    }
}

@Composable
private fun ProjectsScreenBody(
    navigation: NavigationActions,
    repository: ProjectRepository,
    viewModel: AppStore?,
    profiles: AppProfiles,
    panelState: PanelState,
    theme: ScreenTheme,
    showDialog: Boolean,
    dialogObject: Any,
    chainStore: ChainStore
) {
    // The device list state is read twice: once here to choose the device section, and again near
    // the end for DevicePrompt.
    val stateContainer = DeviceStore.state().collectAsState()

    fun readDeviceList(): DeviceListState {
        return stateContainer.value
    }

    // The early return leaves everything below out of the composition. When the device section
    // takes over, the remembered flags below are forgotten and both DisposableEffects dispose, so
    // any open dialog is closed when the home comes back.
    if (shouldShowDeviceSection(readDeviceList().device())) {
        DeviceSection(
            device = readDeviceList().device(),
            navigation = navigation,
            onSkip = { quitFromDeviceSection(navigation) }
        )
        return
    }

    val showProfiles = remember { mutableStateOf(false) }
    val showNewProject = remember { mutableStateOf(false) }

    // Exposes the repository's project selection through EffectBus while this screen is shown.
    DisposableEffect(repository) {
        val listener = ProjectSelectionListener(repository)
        EffectBus.addListener(listener)
        onDispose { EffectBus.removeListener(listener) }
    }

    // Registers a callback that closes both dialogs and stops the capture.
    DisposableEffect(Unit) {
        // The Unit key is enough because the lambda only captures remembered MutableState objects,
        // which stay the same while this composition lives.
        val callback: () -> Unit = { resetDialogs(showProfiles, showNewProject) }
        EffectBus.addCallback(callback)
        onDispose { EffectBus.removeCallback(callback) }
    }

    // A null value hides the error dialog. A pair holds the title first and the message second.
    val errorDialogState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val projectStateHolder = repository.state.collectAsState()

    fun readProjectState(): ProjectListState {
        return projectStateHolder.value
    }

    // Box draws its children in order, so LoadingIndicator and StatusBar are drawn above the
    // Surface.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            ProjectsScreenContent(
                viewModel = viewModel,
                repository = repository,
                chainStore = chainStore,
                profiles = profiles,
                panelState = panelState,
                theme = theme,
                navigation = navigation,
                projectStateHolder = projectStateHolder,
                showProfiles = showProfiles,
                errorDialogState = errorDialogState,
                showNewProject = showNewProject
            )
        }
        if (viewModel != null) {
            LoadingIndicator(Modifier.fillMaxSize())
        }
        // The open workspace draws its own status bar; the home's sits at the bottom.
        if (viewModel == null) {
            StatusBar(null, running = false, serverUp = true, relayUp = true, onRunConsoleClick = {}, onRun = {}, modifier = Modifier.align(Alignment.BottomStart))
        }
    }
    // Both the create and the open callbacks close this dialog whether or not they succeed; a
    // failure then shows through errorDialogState instead.
    if (isNewProjectShown(showNewProject)) {
        ProjectsDialogs(
            isNameValid = repository::isValidProjectName,
            onCreateProject = { name, directory ->
                createNewProject(repository, errorDialogState, showNewProject, name, directory)
            },
            onOpenProject = { directory ->
                openExistingProject(repository, errorDialogState, showNewProject, directory)
            },
            onDismiss = { closeNewProject(showNewProject) }
        )
    }
    if (isProfilesShown(showProfiles)) {
        // With no viewModel, or no selected device, this chain gives null. Only an ANDROID device
        // passes its displayName to the panel; any other platform gives deviceName null.
        val selected = viewModel?.selectedDevice?.collectAsState()?.value
        // Rows are matched by id against activeName. With no match, projectName is null.
        val selectedRow = readProjectState().projects
            .firstOrNull { it.id == readProjectState().activeName }
        ProjectsPanel(
            profiles = profiles,
            panelState = panelState,
            theme = theme,
            onDismiss = { closeProfiles(showProfiles) },
            projectName = selectedRow?.label,
            deviceName = selected?.takeIf { it.platform == DevicePlatform.ANDROID }?.displayName,
            onDeepUninstall = { packageName -> deepUninstall(viewModel, packageName) }
        )
    }
    // Confirm and dismiss both set the pair back to null, so either one closes the error dialog.
    getDialogContent(errorDialogState)?.let { dialogSpec ->
        ConfirmDialog(
            title = dialogSpec.first,
            message = dialogSpec.second,
            confirmLabel = "OK",
            isDangerConfirm = false,
            onConfirm = { clearDialogContent(errorDialogState) },
            onDismiss = { dismissDialogContent(errorDialogState) }
        )
    }

    // Ends with the same navigation.action() call as quitting from the device section.
    DialogTrigger(onClick = { quitFromHome(navigation) })

    // Dismissing the DialogHost dialog does not change showDialog here; it only sets showSettings,
    // which opens SettingsDialog below.
    if (showDialog) {
        DialogHost.Dialog(
            dialogObject = dialogObject,
            onDismiss = { openSettings(showSettings) }
        )
    } else {
        DevicePrompt(readDeviceList(), navigation)
    }
    if (isSettingsShown(showSettings)) {
        SettingsDialog(
            navigation = navigation,
            onClose = { closeSettings(showSettings) },
            deepLinkPage = "license"
        )
    }
    // The second argument is true on the home and false when a workspace is open.
    SettingsPanel(navigation, viewModel == null)
}

/**
 * navigation.action() returns a function, and that function is then invoked.
 */
private fun quitFromDeviceSection(navigation: NavigationActions) {
    navigation.action().invoke()
}

@Composable
private fun ProjectsScreenContent(
    viewModel: AppStore?,
    repository: ProjectRepository,
    chainStore: ChainStore,
    profiles: AppProfiles,
    panelState: PanelState,
    theme: ScreenTheme,
    navigation: NavigationActions,
    projectStateHolder: State<ProjectListState>,
    showProfiles: MutableState<Boolean>,
    errorDialogState: MutableState<Pair<String, String>?>,
    showNewProject: MutableState<Boolean>,
) {
    // The home shows the stored project list. Its info action opens the new-project dialog, and
    // file errors go into errorDialogState.
    if (viewModel == null) {
        fun readProjectState(): ProjectListState {
            return projectStateHolder.value
        }
        ProjectsList(
            projects = readProjectState().projects,
            onInfoClick = { openNewProjectFromHome(showNewProject) },
            onProjectClick = { entry -> selectProject(repository, entry) },
            onOpenProject = { openProjectFolder(repository, errorDialogState) },
            onImportFile = { importProjectFile(repository, errorDialogState) },
            onRemoveProject = { entry -> removeProject(repository, entry) },
            modifier = ListModifiers.decorate(Modifier)
        )
        return
    }
    // In the workspace, PluginScreen's onRun opens the profiles panel and its onDismiss opens the
    // new-project dialog.
    PluginScreen(
        appStore = viewModel,
        chainStore = chainStore,
        profiles = profiles,
        panelState = panelState,
        theme = theme,
        onRun = { openProfiles(showProfiles) },
        repository = repository,
        onDismiss = { openNewProjectFromWorkspace(showNewProject) },
        navigation = navigation,
        modifier = Modifier.fillMaxSize()
    )
}

private fun quitFromHome(navigation: NavigationActions) {
    navigation.action().invoke()
}

/**
 * Reached through the EffectBus callback. The flags are cleared first, then
 * CaptureController.stop() runs. Writing these states asks for a recomposition that removes both
 * overlays.
 */
private fun resetDialogs(showProfiles: MutableState<Boolean>, showNewProject: MutableState<Boolean>) {
    setProfilesShown(showProfiles, false)
    setNewProjectShown(showNewProject, false)
    CaptureController.stop()
}

private fun openProfiles(showProfiles: MutableState<Boolean>) {
    setProfilesShown(showProfiles, true)
}

private fun closeProfiles(showProfiles: MutableState<Boolean>) {
    setProfilesShown(showProfiles, false)
}

/**
 * These getters and setters only touch the state objects passed in. A read made during composition
 * subscribes the caller to that flag.
 */
private fun isProfilesShown(showProfiles: MutableState<Boolean>): Boolean {
    return showProfiles.value
}

private fun setProfilesShown(showProfiles: MutableState<Boolean>, value: Boolean) {
    showProfiles.value = value
}

private fun isNewProjectShown(showNewProject: MutableState<Boolean>): Boolean {
    return showNewProject.value
}

private fun setNewProjectShown(showNewProject: MutableState<Boolean>, value: Boolean) {
    showNewProject.value = value
}

private fun getDialogContent(errorDialogState: MutableState<Pair<String, String>?>): Pair<String, String>? {
    return errorDialogState.value
}

private fun setDialogContent(errorDialogState: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    errorDialogState.value = value
}

private fun openNewProjectFromWorkspace(showNewProject: MutableState<Boolean>) {
    setNewProjectShown(showNewProject, true)
}

/**
 * Does the same as openNewProjectFromWorkspace; the home and the workspace each have their own
 * entry point.
 */
private fun openNewProjectFromHome(showNewProject: MutableState<Boolean>) {
    setNewProjectShown(showNewProject, true)
}

private fun closeNewProject(showNewProject: MutableState<Boolean>) {
    setNewProjectShown(showNewProject, false)
}

/**
 * Passes the entry id. The profiles panel later matches activeName against these ids.
 */
private fun selectProject(repository: ProjectRepository, entry: DeviceEntry) {
    repository.selectProject(entry.id)
}

/**
 * A cancelled chooser does nothing. A non-null result from importProject is shown as the error
 * title and message.
 */
private fun openProjectFolder(repository: ProjectRepository, errorDialogState: MutableState<Pair<String, String>?>) {
    chooseProjectFile()?.let { file ->
        importProject(repository, file)?.let { setDialogContent(errorDialogState, it) }
    }
}

/**
 * importFile returns a Result, and a failure becomes the error dialog. For example, an exception
 * with a null message gives title and message both "Import failed".
 */
private fun importProjectFile(repository: ProjectRepository, errorDialogState: MutableState<Pair<String, String>?>) {
    chooseImportFile()?.let { file ->
        repository.importFile(file).exceptionOrNull()?.let {
            setDialogContent(errorDialogState, "Import failed" to (it.message ?: "Import failed"))
        }
    }
}

private fun removeProject(repository: ProjectRepository, entry: DeviceEntry) {
    repository.removeProject(entry.id)
}

private fun isSettingsShown(showSettings: MutableState<Boolean>): Boolean {
    return showSettings.value
}

private fun setSettingsShown(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun openSettings(showSettings: MutableState<Boolean>) {
    setSettingsShown(showSettings, true)
}

private fun closeSettings(showSettings: MutableState<Boolean>) {
    setSettingsShown(showSettings, false)
}

private fun clearDialogContent(errorDialogState: MutableState<Pair<String, String>?>) {
    setDialogContent(errorDialogState, null)
}

private fun dismissDialogContent(errorDialogState: MutableState<Pair<String, String>?>) {
    setDialogContent(errorDialogState, null)
}

/**
 * createProject is wrapped in runCatching, so anything it throws becomes an error pair. A null
 * message becomes an empty string, giving ("Could not create the project", "").
 */
private fun createNewProject(
    repository: ProjectRepository,
    errorDialogState: MutableState<Pair<String, String>?>,
    showNewProject: MutableState<Boolean>,
    name: String,
    directory: File
) {
    runCatching { repository.createProject(name, directory) }.exceptionOrNull()?.let {
        setDialogContent(errorDialogState, "Could not create the project" to (it.message ?: ""))
    }
    // Runs after any error is recorded, so the new-project dialog closes and the error dialog
    // takes its place in the same recomposition.
    setNewProjectShown(showNewProject, false)
}

private fun openExistingProject(
    repository: ProjectRepository,
    errorDialogState: MutableState<Pair<String, String>?>,
    showNewProject: MutableState<Boolean>,
    directory: File
) {
    // openProject returns a Result rather than throwing, so no runCatching is used here.
    repository.openProject(directory).exceptionOrNull()?.let {
        setDialogContent(errorDialogState, "Could not open the project" to (it.message ?: ""))
    }
    setNewProjectShown(showNewProject, false)
}

/**
 * Reads selectedDevice.value when the call is made instead of collecting it. It returns without
 * notice if there is no viewModel, no selected device, or a device that is not ANDROID.
 */
private fun deepUninstall(viewModel: AppStore?, packageName: String) {
    val selected = viewModel?.selectedDevice?.value ?: return
    if (selected.platform != DevicePlatform.ANDROID) return
    // The result comes back in a callback. A success passes its value to a success notification. A
    // failure shows its message, or the exception's simple class name when the message is null.
    DeviceStore.deepUninstall(selected.serial, packageName) { result ->
        result.onSuccess { AppNotifications.success(it) }
        result.exceptionOrNull()?.let {
            AppNotifications.error(
                "Deep uninstall failed",
                it.message ?: it::class.simpleName
            )
        }
    }
}

/**
 * Connects EffectBus selection calls to the repository. Each query reads repository.state.value
 * when it is called, so it answers from the current snapshot. The projectName arguments are
 * handled as project ids.
 */
class ProjectSelectionListener(
    private val repository: ProjectRepository
) : EffectBus.SelectionListener {
    override fun currentProjectName(): String? {
        return repository.state.value.activeName
    }

    /**
     * Clearing the selection closes the project in the repository, which goes beyond resetting a
     * selection field.
     */
    override fun clearSelection() {
        repository.closeProject()
    }

    override fun selectProject(projectName: String) {
        repository.selectProject(projectName)
    }

    /**
     * Looks the project up by id and returns its label, or null if no project has that id.
     */
    override fun findProjectName(projectName: String): String? {
        return repository.state.value.projects
            .firstOrNull { it.id == projectName }
            ?.label
    }
}
