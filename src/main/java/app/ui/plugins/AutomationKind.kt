package app.ui.plugins

import kotlinx.serialization.Serializable

/** How runs read and drive an Android app. */
@Serializable
enum class AutomationKind {
    /** The app links the instrumentation SDK. */
    InProcess,

    /** `adb shell uiautomator dump`: any app. */
    UiAutomator,
}
