package ge.devtool.app.plugin.api

/** A suite of the open project, as a plugin sees it: its name and how many presets it runs. */
data class ProjectSuite(val name: String, val presetCount: Int)
