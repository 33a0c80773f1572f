/*
 * Shows the privacy page with a crash-report switch, a usage-statistics switch and a link to the
 * policy. Both switches follow one path: collect the setting's state flow as Compose state,
 * combine it with whether the build supports the feature and with a RemoteConfig, then render a
 * row whose status, description and toggle come from that combination. A flip goes through a
 * handler that writes the setting only when the build allows it and the remote config leaves
 * control to the user. The new value then comes back through the collected state.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import ge.devtool.app.ui.chrome.ConductorAtomsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Privacy - the crash-report and usage-statistics switches. */
public final class PrivacyScreen {

    @Composable
    public static void PrivacyContent(Composer $composer, int $changed) {
        Composer $composer2 = $composer.startRestartGroup(-396136908);
        if (!$composer2.shouldExecute($changed != 0, $changed & 1)) {
            $composer2.skipToGroupEnd();
        } else {
            SettingsRows.PageHeader("Privacy", "What the app sends; switch either off any time", $composer2, 54);
            // Each switch is its own restart group, so a change in one setting recomposes only
            // that row.
            CrashReportToggle($composer2, 0);
            AnalyticsToggle($composer2, 0);
            SettingsRows.UrlSection("Privacy policy", "What Sample App collects and why, on our website.", "Open policy", "https://app.example/legal/privacy/", $composer2, 3510);
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((Function2) (scopeComposer, scopeChanged) -> {
                PrivacyContent((Composer) scopeComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            });
        }
    }

    @Composable
    private static void CrashReportToggle(Composer $composer, int $changed) {
        State on$delegate;
        Composer $composer2 = $composer.startRestartGroup(1708134795);
        if (!$composer2.shouldExecute($changed != 0, $changed & 1)) {
            $composer2.skipToGroupEnd();
        } else {
            // Reading this state during composition subscribes the row, so when setEnabled updates
            // the flow the row is redrawn.
            on$delegate = SnapshotStateKt.collectAsState(CrashReportSettings.INSTANCE.getState(), null, $composer2, 0, 1);
            boolean buildAllowed = CrashReportSettings.INSTANCE.isAvailable();
            RemoteConfig remote = CrashReportSettings.INSTANCE.getRemoteConfig();
            // The shown value is off whenever the build disallows the feature; otherwise it is
            // whatever remote.resolve returns for the stored choice.
            boolean checked = buildAllowed && remote.resolve(crashReportState(on$delegate).getEnabled());
            // A note tied to the environment variable, when present, replaces the default description
            String detail = remote.overrideNote("DEVSCENARIO_CRASH_REPORTS");
            // The description is chosen in order: the unavailable text when the build disallows
            // the feature, else the default text when no override note exists, else the note. For
            // example, buildAllowed true with overrideNote returning null gives the default
            // paragraph.
            SettingsRows.DetailRow(
                    "Send crash reports",
                    !buildAllowed ? "Not available in this build (development builds have no crash-report address)." : detail == null ? "When the app hits an unexpected error, send it to us (Sentry): the error and its stack trace, the last warnings from the app log, the app version, OS, processor type and enabled plugins, to Sentry's EU servers. No account, machine name or home-folder path. Flows, devices and network traffic aren't sent, though an error message can quote a name or value it was about. Takes effect immediately." : detail,
                    checked ? "on" : "off",
                    (Function2) ComposableLambdaKt.rememberComposableLambda(-2130439727, true, (Function2) (rowComposer, rowChanged) -> CrashReportSwitch(checked, buildAllowed, remote, (Composer) rowComposer, ((Integer) rowChanged).intValue()), $composer2, 54), $composer2, 3078, 0);
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((Function2) (scopeComposer, scopeChanged) -> {
                CrashReportToggle((Composer) scopeComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            });
        }
    }

    @Composable
    private static void AnalyticsToggle(Composer $composer, int $changed) {
        Composer $composer2 = $composer.startRestartGroup(769302104);
        if (!$composer2.shouldExecute($changed != 0, $changed & 1)) {
            $composer2.skipToGroupEnd();
        } else {
            // The instance is read once and handed to the switch, so the handler writes to the
            // same object whose state this row shows.
            Analytics analytics = Analytics.INSTANCE;
            State on$delegate = SnapshotStateKt.collectAsState(analytics.getState(), null, $composer2, 0, 1);
            boolean buildAllowed = analytics.isAvailable();
            RemoteConfig remote = analytics.getRemoteConfig();
            // Same rule as the crash-report row: off without build support, otherwise
            // remote.resolve of the stored choice.
            boolean checked = buildAllowed && remote.resolve(analyticsState(on$delegate).getEnabled());
            // Looked up under its own variable name, so each row can carry its own note.
            String detail = remote.overrideNote("DEVSCENARIO_ANALYTICS");
            // Uses the same three-way choice of description as the crash-report row.
            SettingsRows.DetailRow(
                    "Send usage statistics",
                    !buildAllowed ? "Not available in this build (development builds don't send usage analytics)." : detail == null ? "Send usage events to PostHog (EU): which features are used (runs started and finished, inspector opened, plugins turned on or off), with the app version, OS and plugin list and a random id for this install. Never projects, flows, names, devices, URLs or file paths. Turning it off stops sending at once and drops what wasn't sent." : detail,
                    checked ? "on" : "off",
                    (Function2) ComposableLambdaKt.rememberComposableLambda(1276093726, true, (Function2) (rowComposer, rowChanged) -> AnalyticsSwitch(checked, buildAllowed, remote, analytics, (Composer) rowComposer, ((Integer) rowChanged).intValue()), $composer2, 54), $composer2, 3078, 0);
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((Function2) (scopeComposer, scopeChanged) -> {
                AnalyticsToggle((Composer) scopeComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Unwraps the collected state, giving whatever the settings flow last emitted.
     */
    private static CrashReportState crashReportState(State<CrashReportState> state) {
        return state.getValue();
    }

    private static AnalyticsState analyticsState(State<AnalyticsState> state) {
        return state.getValue();
    }

    /**
     * The change is dropped unless the build allows crash reports and the remote config leaves
     * control to the user. This guard matches the enabled state of the switch.
     */
    private static Unit onCrashReportToggled(boolean buildAllowed, RemoteConfig remote, boolean enabled) {
        if (buildAllowed && remote.isUserControlled()) {
            CrashReportSettings.INSTANCE.setEnabled(enabled);
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit CrashReportSwitch(boolean checked, boolean buildAllowed, RemoteConfig remote, Composer $composer, int $changed) {
        // The body runs unless the caller reports unchanged arguments and skipping is allowed; in
        // that case the remembered callback and toggle stay as they were.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // The callback captures `buildAllowed` and `remote`, so it is rebuilt when either changes.
            // `remote` is compared by its ordinal.
            boolean changed = $composer.changed(buildAllowed) | $composer.changed(remote.ordinal());
            Object rememberedValue = $composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function1) enabled ->
                        onCrashReportToggled(buildAllowed, remote, ((Boolean) enabled).booleanValue());
                $composer.updateRememberedValue(rememberedValue);
            }
            // The drawn position is the checked value computed by the parent from the collected
            // state, not from the click itself.
            ConductorAtomsKt.Toggle(checked, (Function1) rememberedValue, null, buildAllowed && remote.isUserControlled(), $composer, 0, 4);
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * The change is dropped unless the build allows analytics and the remote config leaves
     * control to the user.
     */
    private static Unit onAnalyticsToggled(boolean buildAllowed, RemoteConfig remote, Analytics analytics, boolean enabled) {
        if (buildAllowed && remote.isUserControlled()) {
            analytics.setEnabled(enabled);
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit AnalyticsSwitch(boolean checked, boolean buildAllowed, RemoteConfig remote, Analytics analytics, Composer $composer, int $changed) {
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // The callback captures `buildAllowed` and `remote`, so it is rebuilt when either changes.
            // `remote` is compared by its ordinal.
            boolean changed = $composer.changed(buildAllowed) | $composer.changed(remote.ordinal());
            Object rememberedValue = $composer.rememberedValue();
            // The callback is reused across recompositions until buildAllowed or remote changes;
            // analytics is not part of the key.
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function1) enabled ->
                        onAnalyticsToggled(buildAllowed, remote, analytics, ((Boolean) enabled).booleanValue());
                $composer.updateRememberedValue(rememberedValue);
            }
            // Enabled only when the build allows analytics and the remote config leaves control to
            // the user; otherwise the switch still shows the resolved value but is disabled.
            ConductorAtomsKt.Toggle(checked, (Function1) rememberedValue, null, buildAllowed && remote.isUserControlled(), $composer, 0, 4);
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
