/*
 * Provides one composable lambda that draws the refresh icon at 13 dp in the dim text color. It is
 * built once and shared through its getter.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RefreshIconLambdas {
    public static final RefreshIconLambdas INSTANCE = new RefreshIconLambdas();

    /**
     * An untracked lambda (false) wraps renderRefreshIcon under a fixed key. The same instance is
     * returned on every call, so Compose sees unchanged slot content.
     */
    private static Function2<Composer, Integer, Unit> refreshIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -2023996990, false, (Function2<Composer, Integer, Unit>) RefreshIconLambdas::renderRefreshIcon
    );

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -2023996990, startOffset = 4059, endOffset = 4171)
    private static final Unit renderRefreshIcon(Composer composer, int changed) {
        // Bit 0 forces a run. Otherwise (changed & 3) == 2 means nothing changed, and
        // skipToGroupEnd reuses the prior output.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            IconDef refresh = ConductorIcons.INSTANCE.getRefresh();
            // 384 flags the size literal as static, and default mask 18 lets Icon fill in its two
            // null arguments.
            ConductorIconsKt.Icon_PP81a7o(
                    refresh,
                    null,
                    (float) 13,
                    ConductorChromeTokens.INSTANCE.getTextDim(composer, 6),
                    null,
                    composer,
                    IconDef.$stable | 384,
                    18
            );
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getRefreshIconLambda() {
        return refreshIconLambda;
    }
}
