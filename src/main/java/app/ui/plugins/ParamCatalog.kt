package app.ui.plugins

/** The parameters a flow can use: every name any profile sets, and the values of the [profile] in use. */
data class ParamCatalog(val names: List<String>, val values: Map<String, String>, val profile: String)
