package app.ui.plugins

/**
 * PluginActionController — install/uninstall/select/visibility policy for
 * the Plugins screen, bundled into one controller around [store].
 * [isAllowed] and [displayNameOf] can be replaced (e.g. with fakes); by
 * default they use [PluginPolicy.isAllowed] and [PluginDialogState.displayNameOf].
 */
class PluginActionController(
    private val store: PluginDialogState,
    private val isAllowed: (String) -> Boolean = { PluginPolicy.isAllowed(it) },
    private val displayNameOf: (String) -> String = { store.displayNameOf(it) },
) {
    /**
     * Whether a plugin is listed: local plugins when they are in [installed]
     * or allowed, remote plugins only when allowed.
     */
    fun isVisible(plugin: PluginItem, installed: Set<String>): Boolean = when (plugin) {
        // Only installed or plan-allowed local plugins render.
        is PluginItem.Local -> plugin.id in installed || isAllowed(plugin.id)
        is PluginItem.Remote -> isAllowed(plugin.id)
    }

    /** Display name for a plugin's raw id. */
    fun displayName(plugin: PluginItem): String = displayNameOf(plugin.id)

    /** The marketplace's newer version of an installed plugin, or null. */
    fun updateVersion(plugin: PluginItem): String? = store.updateVersionOf(plugin.id)

    /** Whether the plugin is installed (registered in the install registry). */
    fun isInstalled(plugin: PluginItem): Boolean =
        PluginRegistry.isInstalled(plugin.id)

    /** The on-disk path for the plugin, or null. */
    fun getLocalPath(plugin: PluginItem): String? =
        PluginRegistry.localPath(plugin.id)

    /** The id shown on the plugin's badge. */
    fun getDisplayId(plugin: PluginItem): String =
        plugin.id

    /**
     * Request install unless the plugin is already installed or present
     * locally: local plugins get an install mark, remote plugins go through
     * the store's install flow.
     */
    fun requestInstall(plugin: PluginItem) {
        // This guard makes repeat calls no-ops: a plugin that is installed or present locally is
        // neither marked again nor sent to the store.
        if (isInstalled(plugin) || getLocalPath(plugin) != null) return
        when (plugin) {
            is PluginItem.Local -> {
                PluginRegistry.markForInstall(plugin.id)
            }

            is PluginItem.Remote -> {
                store.requestInstall(plugin.entry)
            }
        }
    }

    /**
     * The plugin id when the plugin is allowed; otherwise clears its
     * install mark and returns null.
     */
    fun resolveName(plugin: PluginItem): String? {
        // A disallowed plugin also has its install mark cleared, so this call changes state even
        // when it returns null.
        val allowed = isAllowed(plugin.id)
        return if (allowed) plugin.id else {
            PluginRegistry.clearMark(plugin.id)
            null
        }
    }

    /** Installs the marketplace's version over the installed plugin. */
    fun requestUpdate(plugin: PluginItem) {
        store.installed.value.firstOrNull { it.id == plugin.id }?.let(store::requestInstall)
    }

    /** Select a plugin by id. */
    fun selectPlugin(id: String) {
        store.select(id)
    }

    /**
     * Clears the install mark of a plugin in [installed]; otherwise marks it
     * unless it is already installed or present locally.
     */
    fun applyFilterState(plugin: PluginItem, installed: Set<String>) {
        when {
            // Membership in installed wins: the mark is cleared even when the registry has no
            // entry and no local path exists.
            plugin.id in installed -> PluginRegistry.clearMark(plugin.id)
            else -> {
                // This is the same guard as requestInstall, so a plugin that is already installed
                // or present locally is never marked.
                if (!isInstalled(plugin) && getLocalPath(plugin) == null) {
                    PluginRegistry.markForInstall(plugin.id)
                }
            }
        }
    }

    /** Uninstalls the plugin through the store; does nothing if the store has no installed entry for it. */
    fun removePlugin(plugin: PluginItem) {
        // If the store has no installed entry for the id, the call is silently ignored and no
        // error is reported.
        val installedPlugin = store.findInstalled(plugin.id) ?: return
        store.uninstall(installedPlugin)
    }

    /** Toolbar refresh — mark the store busy and reload it. */
    fun refresh() {
        store.setBusy(true)
        store.reload()
    }
}
