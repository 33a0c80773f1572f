/*
 * Renders the driver settings page. DriversSection collects AnimationScaleStore.animationsState
 * once and passes that same value to the Android options and, in debug builds only, the iOS
 * options. No control keeps local state: each one shows a field of that value and reports changes
 * through an AnimationScaleStore setter. SettingToggle and TrailingControl put every switch and
 * segmented control at the end of its DetailRow.
 */
@file:JvmName("DriversSettings")

package app.ui.plugins

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.Toggle

@Composable
internal fun DriversSection() {
    PageHeader("Drivers", "How Dev Scenario reads and drives your app. Changes apply the next time a run or the inspector connects.")
    // collectAsState recomposes this section on each new emission, so both option blocks always
    // read one consistent snapshot.
    val state by AnimationScaleStore.animationsState.collectAsState()
    CaptionLabel("Android")
    DriverOptions(state)

    // The iOS driver options appear only when DebugBuild.isDebug(); other builds show only the
    // Android section.
    if (DebugBuild.isDebug()) {
        CaptionLabel("iOS")
        IosDriverOptions(state)
    }

    HDivider()
}

@Composable
private fun DriverOptions(state: AnimationsState) {
    // This one flag picks the caption text and whether Auto fallback is shown. Choosing
    // UiAutomator only hides the toggle; setAutoFallback is not called, so the stored value stays
    // as it was.
    val inProcess = state.platform == AutomationKind.InProcess
    DetailRow(
        "Driver",
        if (inProcess) "In-app SDK: fastest. The app links the Dev Scenario instrumentation SDK."
        else "UIAutomator: adb shell uiautomator dump. Works with any app, slower.",
    ) {
        TrailingControl {
            // Segment labels are the enum constant names, so renaming a constant changes the text
            // on screen.
            SegmentedControl(
                listOf(AutomationKind.InProcess, AutomationKind.UiAutomator),
                state.platform,
                AnimationScaleStore::setPlatform,
            ) { it.name }
        }
    }

    if (inProcess) {
        SettingToggle(
            "Auto fallback",
            "UIAutomator while another app is in front (file chooser, permission dialog).",
            state.autoFallback, AnimationScaleStore::setAutoFallback,
        )
    }
}

@Composable
private fun IosDriverOptions(state: AnimationsState) {
    // Works like the Android flag: XcuiTest hides the iOS Auto fallback toggle without touching
    // state.iosAutoFallback.
    val inProcessKit = state.driverKind == IosRunnerKind.InProcess
    DetailRow(
        "Driver",
        if (inProcessKit) "In-app SDK: fastest. The app links the DevScenarioAppInstrumentation package."
        else "XCUITest runner: Dev Scenario builds and launches a small runner. Works with any app.",
    ) {
        TrailingControl {
            SegmentedControl(
                listOf(IosRunnerKind.InProcess, IosRunnerKind.XcuiTest),
                state.driverKind,
                AnimationScaleStore::setDriverKind,
            ) { it.name }
        }
    }

    if (inProcessKit) {
        SettingToggle(
            "Auto fallback", "The XCUITest runner when the app's SDK doesn't answer.",
            state.iosAutoFallback, AnimationScaleStore::setIosAutoFallback,
        )
    }
    // This toggle and the next one appear for both iOS driver kinds.
    SettingToggle(
        "Keep the runner running on close",
        "Skips the 30–90 s rebuild the next time the inspector opens.",
        state.keepRunnerAlive, AnimationScaleStore::setKeepRunnerAlive,
    )
    SettingToggle(
        "Split grouped cells",
        "Shows each text of an accessibility-grouped UIKit cell as its own node.",
        state.splitGroupedCells, AnimationScaleStore::setSplitGroupedCells,
    )
}

@Composable
private fun SettingToggle(label: String, caption: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    DetailRow(label, caption) { TrailingControl { Toggle(checked, onChange) } }
}

/** Pushes [content] to the end of the row, behind a flexible spacer. */
@Composable
fun TrailingControl(content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted spacer takes all leftover width in the Row, which pushes content to the
        // trailing edge.
        Spacer(Modifier.weight(1f))
        content()
    }
}
