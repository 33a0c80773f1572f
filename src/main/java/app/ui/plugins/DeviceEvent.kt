package app.ui.plugins

import kotlinx.serialization.Serializable

/** Where the navigation sits: tabs with names on top, or a side rail of icons. */
@Serializable
enum class DeviceEvent {
    TOP,
    SIDE,
}
