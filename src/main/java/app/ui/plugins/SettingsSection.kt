/*
 * Describes one settings section by id, label, icon and group; keywords default to an empty list.
 */
package app.ui.plugins

import ge.devtool.app.ui.chrome.IconDef

internal data class SettingsSection(
    val id: String,
    val label: String,
    val icon: IconDef,
    val group: String,
    val keywords: List<String> = emptyList(),
)
