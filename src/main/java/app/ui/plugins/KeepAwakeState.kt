package app.ui.plugins

import kotlinx.serialization.Serializable

/** The persisted appearance state that [AppearanceStore] holds. */
@Serializable
data class KeepAwakeState(
    /** The theme. */
    val appearance: AppearanceMode = AppearanceMode.DARK,
    /** The interface text scale. */
    val options: Float = 1f,
    /** The interface density scale. */
    val status: Float = 1f,
    /** Keep the computer awake while the app is open. */
    val enabled: Boolean = false,
    /** Where the navigation sits. */
    val layout: DeviceEvent = DeviceEvent.TOP,
    /** The main window's placement; null until the window was first moved or resized. */
    val windowState: WindowState? = null,
)
