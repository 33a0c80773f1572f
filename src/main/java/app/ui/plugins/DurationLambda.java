/*
 * Supplies one composable lambda that turns a millisecond duration into a short timeout label and
 * draws it with TimeoutLabel.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class DurationLambda {
    public static final DurationLambda INSTANCE = new DurationLambda();

    private static Function3<Long, Composer, Integer, Unit> durationLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(
            657266305, false, (Function3<Long, Composer, Integer, Unit>) DurationLambda::renderDuration
    );

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 657266305, startOffset = 3300, endOffset = 3381)
    private static final Unit renderDuration(long ms, Composer composer, int changed) {
        int dirty = changed;
        // When the caller leaves ms's change bits (mask 6) empty, the composer compares ms with
        // its last value and records 4 for changed or 2 for same.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(ms) ? 4 : 2);
        }

        // A skip needs dirty & 19 == 18, so bit 4 must come from the caller. For example, changed
        // = 0 with an unchanged ms gives dirty = 2, and the body still runs.
        if (composer.shouldExecute((dirty & 19) != 18, 1 & dirty)) {
            // -1 shows "Custom". Other values show whole seconds, truncated: 30000 gives "30s" and
            // 1500 gives "1s".
            String t = ms == -1L ? "Custom" : (ms / 1000L) + "s";
            TimeoutLabelKt.TimeoutLabel(t, composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    public final Function3<Long, Composer, Integer, Unit> getDurationLambda() {
        return durationLambda;
    }
}
