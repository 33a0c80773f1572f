/*
 * Keeps a DestinationNavigator registered on EffectBus while this composable is in composition,
 * and draws no UI itself.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import ge.devtool.app.plugin.api.PluginDescriptor

/**
 * Registers a [DestinationNavigator] on the [EffectBus] while in composition
 * and unregisters it when the effect is disposed.
 */
@Composable
fun FlowScreen(
    tabs: TabsState,
    editor: SuiteEditorState,
    device: DeviceState,
    params: CaseLinkParams,
    plugins: List<PluginDescriptor>,
    onUpgrade: (() -> Unit)?,
) {
    // These holders let the listener read the latest device, plugins and onUpgrade without
    // restarting the effect.
    val deviceState = rememberUpdatedState(device)
    val pluginsState = rememberUpdatedState(plugins)
    val onUpgradeState = rememberUpdatedState(onUpgrade)
    // Read once at first composition, so later changes to params.scenarioStore are not seen.
    val strengthChecks = remember { params.scenarioStore.checks }
    // A change to tabs or editor unregisters the old listener and registers a new one, and
    // params.onRun is captured at that point.
    DisposableEffect(tabs, editor) {
        val listener = DestinationNavigator(
            tabs,
            editor,
            deviceState,
            pluginsState,
            onUpgradeState,
            params.onRun,
            strengthChecks,
        )
        EffectBus.register(listener)
        onDispose { EffectBus.unregister(listener) }
    }
}
