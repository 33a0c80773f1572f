/*
 * Exposes plugin-driven UI for the "zephyr" plugin. pluginSummary turns three registry flows into
 * Compose state. It returns a fixed summary built from CaseLinkComposables content when that
 * plugin is enabled, and an empty summary otherwise. showPluginPanel draws whatever content
 * PluginContentResolver returns for a handle and product. It does so inside a restartable group,
 * so Compose can rerun just this panel.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import ge.devtool.app.plugin.api.PluginDescriptor;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PluginPanel2 {
    /**
     * Built once at class load, so every enabled pluginSummary call returns this same instance.
     */
    private static final PluginSummary defaultState = new PluginSummary(
            CaseLinkComposables.INSTANCE.getScenarioChipContent(),
            CaseLinkComposables.INSTANCE.getChainCoverageContent(),
            CaseLinkComposables.INSTANCE.getRunBadgeContent()
    );

    private static final Set<String> pluginNames(State<? extends Set<String>> state) {
        return state.getValue();
    }

    private static final List<PluginDescriptor> pluginList(State<? extends List<? extends PluginDescriptor>> state) {
        return (List) state.getValue();
    }

    private static final PluginSelection currentSelection(State<PluginSelection> state) {
        return state.getValue();
    }

    @Composable
    @FunctionKeyMeta(key = 974519250, startOffset = 1793, endOffset = 2183)
    public static final PluginSummary pluginSummary(Composer composer, int changed) {
        State loadedState = SnapshotStateKt.collectAsState(PluginRegistry.INSTANCE.getLoaded(), null, null, composer, 0, 3);
        State entriesState = SnapshotStateKt.collectAsState(PluginRegistry.INSTANCE.getPlugins(), null, null, composer, 0, 3);
        State selectionState = SnapshotStateKt.collectAsState(PluginRegistry.INSTANCE.getSelection(), null, null, composer, 0, 3);
        Set loadedNames = pluginNames(loadedState);
        List entries = pluginList(entriesState);
        PluginSelection selection = currentSelection(selectionState);
        // A change in the loaded names, the plugin list or the selection invalidates the cached
        // flag. These values only trigger the recheck, because isEnabled takes nothing but the
        // plugin name.
        boolean invalid = composer.changed(loadedNames) | composer.changed(entries) | composer.changed(selection);
        Object remembered = composer.rememberedValue();
        Object cached;
        // The empty marker means nothing is remembered yet, as on the first composition.
        // rememberedValue is read on every pass, so the slot order stays the same.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            cached = PluginRegistry.INSTANCE.isEnabled("zephyr");
            composer.updateRememberedValue(cached);
        } else {
            cached = remembered;
        }

        // The cached Boolean picks the result: true returns defaultState, false returns the empty
        // summary.
        boolean active = ((Boolean) cached).booleanValue();
        return active ? defaultState : PluginSummary.Companion.getEmpty();
    }

    @Composable
    @FunctionKeyMeta(key = 19653392, startOffset = 2205, endOffset = 2433)
    private static final void renderPluginPanel(String handle, Object product, Composer composer, int changed) {
        composer = composer.startRestartGroup(19653392);
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(handle) ? 4 : 2);
        }

        // Product change bits sit in mask 48: 32 means changed and 16 means unchanged, compared by
        // instance.
        if ((changed & 48) == 0) {
            dirty |= composer.changedInstance(product) ? 32 : 16;
        }

        // With changed = 0 and neither input changed, dirty = 2 | 16 = 18. Then dirty & 19 == 18
        // and the panel skips; bit 0 or a changed input makes it run.
        if (composer.shouldExecute((dirty & 19) != 18, dirty & 1)) {
            // "zephyr" gets constant flags 6. The handle and product flags shift up one three-bit
            // slot (masks 112 and 896) to match their argument positions.
            Function2 content = PluginContentResolver.resolve("zephyr", handle, product, null, composer, 6 | (112 & dirty << 3 | 896 & dirty << 3), 8);
            if (content == null) {
                // Separate group keys for the null and non-null results keep the slot table
                // consistent when resolve switches between them.
                composer.startReplaceGroup(1378865321);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1707047512);
                content.invoke(composer, 0);
                composer.endReplaceGroup();
            }
        } else {
            composer.skipToGroupEnd();
        }

        ScopeUpdateScope scope = composer.endRestartGroup();
        if (scope != null) {
            // Registers how Compose reruns this panel by itself when its scope is invalidated.
            scope.updateScope((restartComposer, force) -> restartPluginPanel(handle, product, changed, restartComposer, force));
        }
    }

    private static final Unit restartPluginPanel(String handle, Object product, int changed, Composer composer, int force) {
        // Setting bit 0 forces the body to run instead of skipping.
        renderPluginPanel(handle, product, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }

    public static final void showPluginPanel(String handle, Object product, Composer composer, int changed) {
        renderPluginPanel(handle, product, composer, changed);
    }
}
