/*
 * Three tabs of a plugin screen, with entries caching the constants in declaration order.
 */
package app.ui.plugins;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PluginTab {
    Marketplace,
    Installed,
    Updates;

    private static final EnumEntries entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
