package app.ui.plugins

/** A project in the projects list: its name ([id], unique in the list), the [label] shown and its folder. */
data class DeviceEntry(val id: String, val label: String, val path: String?)
