/*
 * Merges local plugin descriptors with marketplace entries into one list sorted by name, then
 * filters items by tab, category and text query. A local descriptor takes precedence over a
 * marketplace entry with the same id. installedVersions attaches a version to either kind of item.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.PluginDescriptor

// ── Build unified item list ───────────────────────────────────────────────

fun buildPluginItems(
    descriptors: List<PluginDescriptor>,
    marketplaceAvailable: List<InstalledPluginInfo>,
    installedVersions: Map<String, String>,
): List<PluginItem> {
    val localItems = descriptors.map { desc ->
        PluginItem.Local(descriptor = desc, installedVersion = installedVersions[desc.id])
    }
    val localIds = localItems.map { it.id }.toSet()
    // Marketplace entries whose id matches a local descriptor are dropped, so each such id appears
    // once, as a Local item.
    val remoteOnlyItems = marketplaceAvailable
        .filter { it.id !in localIds }
        .map { info ->
            PluginItem.Remote(entry = info, installedVersion = installedVersions[info.id])
        }
    // Sorting ignores case, and sortedBy is stable, so items with equal names keep
    // local-before-remote order.
    return (localItems + remoteOnlyItems).sortedBy { it.name.lowercase() }
}

// ── Filtering ─────────────────────────────────────────────────────────────

fun matchesFilter(
    item: PluginItem,
    filter: PluginFilter,
    isInstalled: (PluginItem) -> Boolean,
    updateVersion: (PluginItem) -> String?,
): Boolean {
    val tabMatch = when (filter.tab) {
        PluginTab.Marketplace -> true
        PluginTab.Installed -> isInstalled(item)
        PluginTab.Updates -> updateVersion(item) != null
    }
    val catMatch = filter.category == null || item.category == filter.category
    return tabMatch && catMatch && matchesQuery(item, filter.query)
}

private fun matchesQuery(item: PluginItem, query: String): Boolean {
    val q = query.trim().lowercase()
    // A blank or whitespace-only query matches every item.
    if (q.isEmpty()) return true
    return item.name.lowercase().contains(q) ||
           item.description.lowercase().contains(q) ||
           item.id.lowercase().contains(q)
}

fun isLocal(item: PluginItem): Boolean = item is PluginItem.Local

fun formatSize(bytes: Long): String {
    if (bytes < 0) return "—"
    // For example, 1536 bytes gives 1.5 kb and shows as "1 KB", while 3145728 bytes gives 3072 kb
    // and shows as "3.0 MB".
    val kb = bytes / 1024.0
    return if (kb < 1024) "${kb.toInt()} KB" else "%.1f MB".format(kb / 1024.0)
}
