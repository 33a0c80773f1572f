/*
 * Unit tests of the plugin dialog's pure helpers. buildPluginItems merges local descriptors with
 * marketplace entries into one list sorted by name. matchesFilter applies tab, category and query
 * together. formatSize renders byte counts for display.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.plugin.api.PluginDescriptor
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class PluginRulesTest {
    /**
     * A marketplace entry whose category is a raw string that buildPluginItems maps to a
     * PluginCategory.
     */
    private fun remote(id: String, name: String, category: String = "Tools") =
        InstalledPluginInfo(id, name, "about $name", "1.0.0", category)

    private val local = PluginDescriptor("net", "net Tools", "records calls", "2.0.0", PluginCategory.TOOLS)

    @Test
    fun theUnifiedListPrefersTheInstalledEntryAndSortsByNameIgnoringCase() {
        val items = buildPluginItems(
            listOf(local),
            listOf(remote("net", "Net tools"), remote("b", "beta", "Mystery"), remote("a", "Alpha", "reporting")),
            emptyMap(),
        )
        // Sorted without regard to case (Alpha, beta, net), and the net entry stays Local even
        // though the marketplace also lists net.
        assertEquals(listOf("a", "b", "net"), items.map { it.id })
        assertTrue(items.last() is PluginItem.Local)
        // "reporting" maps to REPORTING regardless of case, while the unknown "Mystery" becomes
        // INTEGRATIONS.
        assertEquals(listOf(PluginCategory.REPORTING, PluginCategory.INTEGRATIONS), items.take(2).map { it.category })
    }

    @Test
    fun filtersMatchTabCategoryAndQueryTogether() {
        val items = buildPluginItems(listOf(local), listOf(remote("b", "Beta"), remote("a", "Alpha", "Reporting")), emptyMap())
        fun shown(tab: PluginTab, category: PluginCategory?, query: String) =
            items.filter { matchesFilter(it, PluginFilter(tab, category, query), { it is PluginItem.Local }, { if (it.id == "b") "1.1.0" else null }) }
                .map { it.id }
        // A blank query matches everything once trimmed; "CALLS" finds net through its
        // description, regardless of case, and " alp " is trimmed before matching.
        assertEquals(listOf("a", "b", "net"), shown(PluginTab.Marketplace, null, "   "))
        assertEquals(listOf("b", "net"), shown(PluginTab.Marketplace, PluginCategory.TOOLS, ""))
        assertEquals(listOf("net"), shown(PluginTab.Marketplace, null, "CALLS"))
        assertEquals(listOf("a"), shown(PluginTab.Marketplace, null, " alp "))
        assertEquals(listOf("net"), shown(PluginTab.Installed, null, ""))
        // Updates lists only items with an update version, so b appears there although it isn't
        // installed.
        assertEquals(listOf("b"), shown(PluginTab.Updates, null, ""))
        assertEquals(emptyList(), shown(PluginTab.Updates, PluginCategory.REPORTING, ""))
    }

    @Test
    fun sizesReadInWholeKilobytesBelowAMegabyte() {
        // A negative size reads as a dash, and 500 and 1536 bytes round down to 0 KB and 1 KB.
        // 3,145,728 bytes (3 × 1024 × 1024) read as 3.0 MB.
        assertEquals("—", formatSize(-1))
        assertEquals("0 KB", formatSize(500))
        assertEquals("1 KB", formatSize(1536))
        assertEquals("3.0 MB", formatSize(3_145_728))
    }
}
