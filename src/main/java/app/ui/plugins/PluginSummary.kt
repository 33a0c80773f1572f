package app.ui.plugins

import androidx.compose.runtime.Composable

/** What a plugin puts in the workspace's slots: a chip by the scenario, the chains' coverage and a badge on the run; null where it puts nothing. */
class PluginSummary(
    val scenarioChip: (@Composable () -> Unit)?,
    val chainCoverage: (@Composable () -> Unit)?,
    val runBadge: (@Composable () -> Unit)?,
) {
    companion object {
        /** No plugin fills the slots. */
        val empty = PluginSummary(null, null, null)
    }
}
