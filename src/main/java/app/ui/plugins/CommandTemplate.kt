package app.ui.plugins

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/**
 * A shell command to start from: `{pkg}`, `{bundleId}` and `{serial}` are filled in for the
 * picked device. [platform] null offers it for every device.
 */
@Serializable
data class CommandTemplate(
    val label: String,
    val command: String,
    val platform: DevicePlatform? = null,
    val custom: Boolean = false,
)
