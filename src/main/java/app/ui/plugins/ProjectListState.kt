package app.ui.plugins

/** The projects list and the name of the open project (null on the projects home). */
data class ProjectListState(val projects: List<DeviceEntry> = emptyList(), val activeName: String? = null)
