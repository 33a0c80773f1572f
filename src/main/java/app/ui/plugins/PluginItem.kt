/*
 * Models a plugin for the plugins UI, backed either by a local descriptor or by a marketplace
 * entry. Both variants copy most fields once at construction, and a non-null installed version
 * overrides the version they declare. Local looks up a marketplace listing with the same id when
 * none is passed, and that match decides its source label and size. Remote always reports the
 * marketplace as its source and maps its category from a string.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.plugin.api.PluginDescriptor

sealed class PluginItem {
    abstract val id: String
    abstract val name: String
    abstract val description: String
    abstract val version: String
    abstract val category: PluginCategory
    abstract val source: String
    /**
     * Null means no size is known; a Local item only has one when a marketplace listing matched.
     */
    abstract val sizeBytes: Long?
    abstract val dependencies: List<String>
    abstract val releaseNotes: String

    /**
     * Data class equality only compares descriptor, installedVersion and the marketplace's listing
     * (so an item built once the listings came differs); the overridden properties are not part of
     * equals or hashCode.
     */
    data class Local(
        private val descriptor: PluginDescriptor,
        private val installedVersion: String?,
        private val listing: InstalledPluginInfo? = PluginMarketplace.listings.value.firstOrNull { it.id == descriptor.id },
    ) : PluginItem() {
        override val id = descriptor.id
        override val name = descriptor.name
        override val description = descriptor.description
        // Installed version wins: installedVersion "1.2.0" with descriptor "1.3.0" reports
        // "1.2.0", while null falls back to descriptor.version.
        override val version = installedVersion ?: descriptor.version
        override val category = descriptor.category
        // Any matching listing marks the item as Marketplace; with no match it is labelled Dev
        // Scenario.
        override val source = if (listing != null) "Marketplace" else "Dev Scenario"
        override val sizeBytes: Long? = listing?.sizeBytes
        // These two are getters, so they read the descriptor on every access instead of being
        // fixed at construction like the other properties.
        override val dependencies: List<String> get() = descriptor.dependencies
        override val releaseNotes: String get() = descriptor.releaseNotes
        private val iconUrl: String? = descriptor.icon
    }

    /**
     * Keeps the entry public so callers can reach the raw marketplace info behind the item.
     */
    data class Remote(
        val entry: InstalledPluginInfo,
        private val installedVersion: String?,
    ) : PluginItem() {
        override val id = entry.id
        override val name = entry.name
        override val description = entry.description
        override val version = installedVersion ?: entry.version
        // Unknown category names fall back to INTEGRATIONS.
        override val category = runCatching { PluginCategory.valueOf(entry.category.uppercase()) }.getOrDefault(PluginCategory.INTEGRATIONS)
        /**
         * Fixed, unlike Local, whose label depends on whether a listing matched.
         */
        override val source = "Marketplace"
        override val sizeBytes = entry.sizeBytes
        override val dependencies: List<String> get() = entry.dependencies
        override val releaseNotes: String get() = entry.releaseNotes
        private val iconUrl: String? = entry.icon
    }
}
