/*
 * Three console tabs, each carrying a display label equal to its name, with entries caching the
 * constants in declaration order.
 */
package app.ui.plugins;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum ConsoleTab {
    Devices("Devices"),
    Commands("Commands"),
    Setup("Setup");

    private final String label;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    ConsoleTab(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public static EnumEntries<ConsoleTab> getEntries() {
        return entries;
    }
}
