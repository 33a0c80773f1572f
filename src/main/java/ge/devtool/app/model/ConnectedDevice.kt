package ge.devtool.app.model

/**
 * A device the app can run on: an Android phone or emulator, an iPhone or a simulator.
 * [attentionHint], when set, says what the user must do before the device can be used.
 */
data class ConnectedDevice(
    val serial: String,
    val displayName: String,
    val platform: DevicePlatform,
    val isOnline: Boolean = true,
    val isPhysicalIos: Boolean = false,
    val avdName: String? = null,
    val attentionHint: String? = null,
)
