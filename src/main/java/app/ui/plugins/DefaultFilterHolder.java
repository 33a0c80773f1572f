package app.ui.plugins;

/**
 * Default preset record with an empty name.
 */
public final class DefaultFilterHolder {
    private static final PresetRecord defaultFilter;

    public static final PresetRecord getDefaultFilter() {
        return defaultFilter;
    }

    static {
        // Built once at class load; getDefaultFilter returns this same instance every time.
        defaultFilter = new PresetRecord("", SortOrder.DEFAULT, null, 0, false, false, 60, null);
    }
}
