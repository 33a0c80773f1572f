package app.ui.plugins

/** The parameters a flow can use: every name any profile sets, and the selected profile's values. */
data class ParamCatalog(val names: List<String>, val values: Map<String, String>)
