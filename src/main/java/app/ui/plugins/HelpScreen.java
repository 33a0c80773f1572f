/*
 * Renders the help page as a header and one link section that points feature requests at the
 * public roadmap. It holds no state of its own, so when the caller reports no change and skipping
 * is allowed, it skips its body. It also registers a rerun callback that calls itself again with
 * bit 1 added to the flags.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Help - points the user at the public roadmap for feature requests. */
public final class HelpScreen {

    @Composable
    public static void HelpContent(Composer $composer, int $changed) {
        Composer $composer2 = $composer.startRestartGroup(1056789828);
        if (!$composer2.shouldExecute($changed != 0, $changed & 1)) {
            $composer2.skipToGroupEnd();
        } else {
            SettingsRows.PageHeader("Help", "Missing something? Tell us what you need", $composer2, 54);
            SettingsRows.UrlSection(
                    "Feature requests",
                    "Hit a gap or have an idea? Request it or vote for it on the public roadmap.",
                    "Open roadmap",
                    "https://roadmap.app.example/",
                    $composer2, 3510);
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((Function2) (scopeComposer, scopeChanged) -> {
                HelpContent((Composer) scopeComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            });
        }
    }
}
