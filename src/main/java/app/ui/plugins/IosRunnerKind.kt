package app.ui.plugins

import kotlinx.serialization.Serializable

/** How runs read and drive an iOS app. */
@Serializable
enum class IosRunnerKind {
    /** The app links the instrumentation package. */
    InProcess,

    /** A small XCUITest runner the app builds and launches. */
    XcuiTest,
}
