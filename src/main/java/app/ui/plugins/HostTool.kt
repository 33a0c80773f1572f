package app.ui.plugins

/** A device tool of this machine the device list needs; a set of them names the missing ones. */
enum class HostTool {
    /** Android's adb (platform-tools). */
    ADB,

    /** Xcode, for `xcrun simctl` and the iOS simulators. */
    XCODE,
}
