package ge.devtool.app.plugin.api

/** A scenario a plugin asks the host to open: its [name], and the flows it runs, in order, by id. */
data class ScenarioRequest(val name: String, val flows: List<String> = emptyList())
