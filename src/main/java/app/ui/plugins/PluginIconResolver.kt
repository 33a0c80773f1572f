package app.ui.plugins

import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.NavIcons

/** Maps a plugin icon identifier to a chrome [IconDef]; unknown → plugin stand-in. */
fun resolveIcon(iconId: String): IconDef = when (iconId) {
    "deep_links" -> NavIcons.deepLinks
    "accessibility" -> NavIcons.accessibility
    "zephyr" -> NavIcons.testCases
    "firebase" -> NavIcons.firebase
    "network" -> NavIcons.network
    "migration" -> NavIcons.migration
    "mcp" -> NavIcons.mcp
    "artifactory" -> ConductorIcons.artifactory
    "profiler" -> ConductorIcons.clock
    else -> ConductorIcons.plugin
}
