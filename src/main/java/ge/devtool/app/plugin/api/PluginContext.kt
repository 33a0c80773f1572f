package ge.devtool.app.plugin.api

import app.ui.plugins.AppProfiles
import app.ui.plugins.DeviceStore
import app.ui.plugins.LinkRef
import app.ui.plugins.ParamCatalog
import app.ui.plugins.ProjectEvent
import ge.devtool.app.model.ConnectedDevice
import java.io.File
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the host hands a plugin while a project is open: what the project holds and shows
 * (running steps, devices, profiles, the app's events, which plugins are on) and the host's actions
 * a plugin may call.
 */
class PluginContext(
    /** The steps the running flows are at. */
    val links: StateFlow<List<LinkRef>>,
    val devices: StateFlow<List<ConnectedDevice>>,
    /** The app's device list: refresh, boot, pick. */
    val deviceManager: DeviceStore,
    val profiles: AppProfiles,
    /** The open project's name as its profile shows it. */
    val projectTitle: () -> String?,
    val projectPath: StateFlow<String?>,
    val profileId: StateFlow<String?>,
    val events: SharedFlow<ProjectEvent>,
    /** The plugins that are on. */
    val plugins: StateFlow<List<PluginDescriptor>>,
    val projectName: String?,
    val projectDir: File?,
    /** The parameters the project's flows see. */
    val catalog: () -> ParamCatalog,
    /** Opens the requested scenario: its id, or why it couldn't. */
    val openScenario: (ScenarioRequest) -> Result<String>,
    /** The open project's suites. */
    val suites: () -> List<ProjectSuite>,
    /** Starts a suite (by name) on one device (by serial) only; a failure says why it couldn't start. */
    val runSuite: (String, String) -> Result<Unit>,
    val openHome: () -> Unit,
    /** Opens the plugin screen with the given id. */
    val openPlugin: (String) -> Unit,
    /** Records a usage event with its properties. */
    val track: (String, Map<String, Any?>) -> Unit,
    /** Whether the project with the given id may use plugins. */
    val isProjectAllowed: (String) -> Boolean,
)
