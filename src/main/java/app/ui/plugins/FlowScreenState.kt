/*
 * Groups a flow screen's project, flows, context, plugins and optional dismiss callback.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.PluginDescriptor

class FlowScreenState(
    val project: DeviceEntry?,
    val flows: List<FlowInfo>,
    val flowContext: FlowContext,
    val plugins: List<PluginDescriptor>,
    val onDismiss: (() -> Unit)?,
)
