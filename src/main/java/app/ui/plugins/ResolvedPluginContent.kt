package app.ui.plugins

/** The renderer [PluginContentResolver] found for a tab, with the key and parameters to draw it with. */
data class ResolvedPluginContent(val renderer: PluginRenderer, val key: String, val params: Any?)
