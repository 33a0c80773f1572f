package app.ui.plugins

/** The plugins the open project's session loaded, by id. */
data class PluginSelection(val loaded: Map<String, LoadedPlugin> = emptyMap()) {
    /** The loaded plugin [id], or one not loaded when the session brought none. */
    fun pluginFor(id: String): LoadedPlugin = loaded[id] ?: LoadedPlugin(id, null)
}
