package app.ui.plugins

import ge.devtool.app.plugin.api.PluginDescriptor

/** The installed plugins, and the ones on, as they stood at [takenAt] (wall-clock ms). */
data class PluginSnapshot(val takenAt: Long, val installed: List<PluginDescriptor>, val enabled: Set<String>)
