/*
 * Holds two prebuilt composable lambdas. One draws a dimmed close icon and the other draws a "⌘,"
 * key hint. Each is created once when the class loads and returned unchanged by its getter, so
 * callers get the same instance on every recomposition.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorAtomsKt;
import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CloseHintLambdas {
    public static final CloseHintLambdas INSTANCE = new CloseHintLambdas();

    /**
     * composableLambdaInstance wraps the method reference under this fixed key. The false argument
     * marks the wrapper as untracked, which fits content that captures no values.
     */
    private static Function2<Composer, Integer, Unit> closeIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1943818808, false, (Function2<Composer, Integer, Unit>) CloseHintLambdas::renderCloseIcon
    );

    private static Function2<Composer, Integer, Unit> commandHintLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            76317104, false, (Function2<Composer, Integer, Unit>) CloseHintLambdas::renderCommandHint
    );

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1943818808, startOffset = 6350, endOffset = 6452)
    private static final Unit renderCloseIcon(Composer composer, int changed) {
        // The body runs unless the caller reports no change ((changed & 3) == 2) with bit 0 clear,
        // since bit 0 forces a run. On a skip, skipToGroupEnd keeps the output from the previous
        // composition.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            IconDef close = ConductorIcons.INSTANCE.getClose();
            // 13 is the icon size in dp and getTextDim supplies the color. 384 marks that size
            // literal as static, and mask 18 leaves both null arguments to Icon's defaults.
            ConductorIconsKt.Icon_PP81a7o(
                    close,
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

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 76317104, startOffset = 6729, endOffset = 6746)
    private static final Unit renderCommandHint(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            // Flags 6 mark the literal hint text as static, and mask 2 lets KeyHint default its
            // second argument.
            ConductorAtomsKt.KeyHint("⌘,", null, composer, 6, 2);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getCloseIconLambda() {
        return closeIconLambda;
    }

    public final Function2<Composer, Integer, Unit> getCommandHintLambda() {
        return commandHintLambda;
    }
}
