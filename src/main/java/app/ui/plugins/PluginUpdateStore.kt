package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.serializer

/**
 * The installed plugins the marketplace has newer versions of, for the notice shown with an app
 * update, and whether to update them after the restart (the `plugins.updateAfterRestart` setting).
 */
object PluginUpdateStore {
    private const val REMIND_KEY = "plugins.updateAfterRestart"
    private val pending = MutableStateFlow<List<InstalledPluginInfo>>(emptyList())
    private val remind = MutableStateFlow(SettingsStore.get(REMIND_KEY, Boolean.serializer()) ?: false)

    val updates: StateFlow<List<InstalledPluginInfo>> = pending.asStateFlow()
    val remindLater: StateFlow<Boolean> = remind.asStateFlow()

    /**
     * Finds the installed plugins whose marketplace version is newer, ahead of the app update to
     * [appVersion]. Blocks; throws when the marketplace can't be read.
     */
    fun disableUpdatesFor(appVersion: String) {
        val installed = PluginRegistry.entries.value.associateBy { it.id }
        pending.value = PluginMarketplace.fetch().filter { listing ->
            val current = installed[listing.id] ?: return@filter false
            compareVersions(listing.version, current.version) > 0
        }
        PluginRegistry.markOutdated(pending.value.map { it.id })
    }

    fun setRemindLater(on: Boolean) {
        remind.value = on
        SettingsStore.set(REMIND_KEY, Boolean.serializer(), on)
    }
}
