/*
 * Provides one composable lambda that draws the warning icon at 12 dp in the warn color. It is
 * created once and returned unchanged by its getter.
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

public final class WarningIconLambda {
    public static final WarningIconLambda INSTANCE = new WarningIconLambda();

    /**
     * A fixed key and untracked wrapping (false) give callers one stable instance to pass as slot
     * content.
     */
    private static Function2<Composer, Integer, Unit> warningIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1259307284, false, (Function2<Composer, Integer, Unit>) WarningIconLambda::renderWarningIcon
    );

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1259307284, startOffset = 2845, endOffset = 2926)
    private static final Unit renderWarningIcon(Composer composer, int changed) {
        // Bit 0 forces a run. Otherwise a caller value of 2 in the low bits means no change, and
        // the icon is not redrawn.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            IconDef warning = ConductorIcons.INSTANCE.getWarning();
            // getWarn supplies the color. 384 marks the 12 dp size as static, and mask 18 leaves
            // both null arguments to Icon's defaults.
            ConductorIconsKt.Icon_PP81a7o(
                    warning,
                    null,
                    (float) 12,
                    ConductorChromeTokens.INSTANCE.getWarn(composer, 6),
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

    public final Function2<Composer, Integer, Unit> getWarningIconLambda() {
        return warningIconLambda;
    }
}
