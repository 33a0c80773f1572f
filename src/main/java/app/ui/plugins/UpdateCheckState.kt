package app.ui.plugins

/** Whether an update check is running. */
enum class UpdateCheckState {
    IDLE,
    CHECKING,
}
