package app.ui.plugins

/** A scenario or chain on the Home screen: its id, name ([title]), [kind], how many steps or links ([count]) and its run's [status], if it is the run going on or last ended. */
data class DeviceItem(val id: String, val title: String, val kind: IconSet, val count: Int, val status: RunState?)
