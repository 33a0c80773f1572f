/*
 * Holds a named group of shortcut items, each a pair of two strings.
 */
package app.ui.plugins

import kotlin.Pair

internal data class ShortcutGroup(val name: String, val items: List<Pair<String, String>>)
