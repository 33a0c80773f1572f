package app.ui.plugins

/**
 * One reference section; items are (label, keys) pairs, shown in list order.
 */
internal data class ShortcutGroup(val name: String, val items: List<Pair<String, String>>)
