/*
 * Builds the settings window as a movable dialog: a top bar with the search field, a section list
 * beside the open page, and a footer. The page key starts from deepLinkPage, changes when a list
 * entry is clicked, and falls back to "appearance" when labelForKey has no label for it.
 * Appearance and scale state is collected from AppearanceStore and ScaleController so that the
 * Appearance entry can be flagged when it differs from the defaults. The devices page only
 * receives the device list and callbacks passed in here, bundled into a model and an actions
 * object.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogGeometry
import ge.devtool.app.ui.chrome.DialogPlacement
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.MovableDialogBox
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.escapeToDismiss
import ge.devtool.app.ui.chrome.frostedGlassFill
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

/**
 * Kept at top level so the same placement object reaches MovableDialogBox on every recomposition.
 */
private val settingsPlacement = DialogPlacement(DialogGeometry(DpSize(1040.dp, 720.dp), DpSize(720.dp, 460.dp), 24.dp))

/**
 * The settings window: top bar with search, the section list, the open page and the footer. It
 * opens on [deepLinkPage] (and moves there whenever that changes); the devices page works on the
 * device list and callbacks given.
 */
@Composable
fun SettingsDialog(
    navigation: NavigationActions,
    onClose: () -> Unit,
    deepLinkPage: String,
    devices: List<ConnectedDevice> = emptyList(),
    selectedDevice: ConnectedDevice? = null,
    togglingSimulators: Set<String> = emptySet(),
    onBootSimulator: (String) -> Unit = {},
    onShutdownSimulator: (String) -> Unit = {},
    onBootEmulator: (String) -> Unit = {},
    onShutdownEmulator: (String) -> Unit = {},
    onRefreshDevices: () -> Unit = {},
    logEntries: List<CommandRecord> = emptyList(),
    onExecuteCommand: (String) -> Unit = {},
    onClearLogs: () -> Unit = {},
    activeAndroidPackage: String = "",
    activeIosBundleId: String = "",
) {
    // Keyed on deepLinkPage, so a click in the list holds only until the caller passes a new link.
    // For example, if it opens on "devices" and the user picks "runs", a later link of "updates"
    // resets the page to "updates".
    var selected by remember(deepLinkPage) { mutableStateOf(deepLinkPage) }
    // Not keyed, so the search text survives page changes and is lost only when the dialog leaves
    // the composition.
    var query by remember { mutableStateOf("") }
    val appearance by AppearanceStore.state().collectAsState()
    val editorScale by ScaleController.scale().collectAsState()
    // True when the appearance state, with its enabled flag and window state cleared, differs from
    // a default KeepAwakeState(), or when the editor scale is not 1f. A scale of 1.25f alone makes
    // this true.
    val appearanceDrifted = appearance.copy(enabled = false, windowState = null) != KeepAwakeState() || editorScale != 1f
    // A page the nav doesn't list (Developer outside dev builds, an unknown link) opens Appearance.
    val page = if (labelForKey(selected) != null) selected else "appearance"

    // Turning off the platform default width lets the dialog size itself from settingsPlacement
    // instead.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The dragHandle this box provides is handed to the top bar below. Escape closes the
        // dialog the same way a dismiss request does.
        MovableDialogBox(settingsPlacement, Modifier.background(Color.Black.copy(alpha = 0.55f)).escapeToDismiss(onClose)) { dragHandle ->
            val shape = RoundedCornerShape(InsetCards.cornerRadius)
            // clip comes before the fill, so the glass or solid background follows the rounded
            // shape. The border uses the same shape.
            Column(
                Modifier
                    .uiId("settings.dialog")
                    .fillMaxSize()
                    .clip(shape)
                    .then(if (ConductorChromeTokens.isGlass) Modifier.frostedGlassFill() else Modifier.background(ConductorChromeTokens.bg1))
                    .border(1.dp, if (ConductorChromeTokens.isGlass) GlassFills.rim else ConductorChromeTokens.border, shape)
                    .swallowTaps(),
            ) {
                SettingsTopBar(query, { query = it }, onClose, dragHandle)
                HDivider()
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // The list receives page, not selected, so its highlight always matches the
                    // page shown, including the Appearance fallback. The predicate marks only the
                    // Appearance entry, and only while appearanceDrifted is true.
                    SettingsList(page, { selected = it }, { it == "appearance" && appearanceDrifted }, query, Modifier.width(220.dp).fillMaxHeight())
                    VDivider()
                    // Only this pane scrolls; the top bar and footer keep their place because the
                    // Row takes the remaining height through weight.
                    Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                        // The appearance, devices and updates pages are built here from state and
                        // callbacks. Every other key shows content taken from
                        // SectionLambdas.INSTANCE.
                        when (page) {
                            "appearance" -> AppearanceSettings(appearance.appearance, AppearanceStore::setTheme, appearance.options, AppearanceStore::setTextScale)
                            "runs" -> SectionPage(SectionLambdas.INSTANCE.runsSectionLambda)
                            "drivers" -> SectionPage(SectionLambdas.INSTANCE.driversSectionLambda)
                            "devices" -> DevicesScreen(
                                DevicesSectionModel(devices, selectedDevice, togglingSimulators, logEntries, activeAndroidPackage, activeIosBundleId),
                                DevicesSectionActions(onBootSimulator, onShutdownSimulator, onBootEmulator, onShutdownEmulator, onRefreshDevices, onExecuteCommand, onClearLogs),
                            )
                            "setup" -> SectionPage(SectionLambdas.INSTANCE.setupSectionLambda)
                            "shortcuts" -> SectionPage(SectionLambdas.INSTANCE.shortcutsSectionLambda)
                            "storage" -> SectionPage(SectionLambdas.INSTANCE.storageSectionLambda)
                            "updates" -> UpdatesSection(navigation)
                            "privacy" -> SectionPage(SectionLambdas.INSTANCE.privacySectionLambda)
                            "license" -> SectionPage(SectionLambdas.INSTANCE.licenseSectionLambda)
                            "help" -> SectionPage(SectionLambdas.INSTANCE.helpSectionLambda)
                            "developer" -> SectionPage(SectionLambdas.INSTANCE.developerSectionLambda)
                        }
                    }
                }
                HDivider()
                // Restore appears only on the Appearance page, and Done closes the dialog through
                // onClose.
                SettingsFooter(showRestore = page == "appearance", onDone = onClose)
            }
        }
    }
}

/** A page held as compiled composable content (see [SectionLambdas]). */
@Composable
private fun SectionPage(content: Any) {
    // content must be a composable lambda with no parameters; it is cast and invoked directly in
    // the current composition.
    @Suppress("UNCHECKED_CAST")
    (content as @Composable () -> Unit)()
}
