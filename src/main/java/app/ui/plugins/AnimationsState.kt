package app.ui.plugins

import kotlinx.serialization.Serializable

/** The driver settings and the animations switch that [AnimationScaleStore] keeps. */
@Serializable
data class AnimationsState(
    /** Runs set the Android animation scales to 0 and put them back after. */
    val disabled: Boolean = false,
    /** The Android driver. */
    val platform: AutomationKind = AutomationKind.InProcess,
    /** UIAutomator while another app is in front. */
    val autoFallback: Boolean = true,
    /** The iOS driver. */
    val driverKind: IosRunnerKind = IosRunnerKind.InProcess,
    /** The XCUITest runner when the app's SDK doesn't answer. */
    val iosAutoFallback: Boolean = true,
    /** Leaves the XCUITest runner running when the inspector closes. */
    val keepRunnerAlive: Boolean = false,
    /** Each text of an accessibility-grouped UIKit cell as its own node. */
    val splitGroupedCells: Boolean = false,
)
