/*
 * Builds the developer page, where a dev build can pretend to hold a license plan. It collects
 * LicenseSimulator's pretended plan as Compose state and passes that one State into every row, so
 * when any toggle calls pretend and the flow emits, all rows recompose with the new value. A null
 * plan means the real license, and a non-null plan marks its own row active. Below the plan rows
 * it adds the reset panel and the update-policy content.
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

/**
 * Developer - a test bench for dev builds that lets the app pretend to hold one
 * of the license plans, or go back to the real license.
 */
public final class DeveloperScreen {

    @Composable
    public static void DeveloperContent(Composer $composer, int $changed) {
        // The restart group lets Compose rerun just this function later; when the caller reports
        // no change and skipping is allowed, the body is skipped and the earlier output is kept.
        Composer $composer2 = $composer.startRestartGroup(1475911352);
        if (!$composer2.shouldExecute($changed != 0, $changed & 1)) {
            $composer2.skipToGroupEnd();
        } else {
            SettingsRows.PageHeader("Developer", "Test bench for dev builds", $composer2, 54);
            // Reading this state during composition subscribes the page, so a new pretended plan
            // recomposes it.
            State pretended$delegate = SnapshotStateKt.collectAsState(LicenseSimulator.INSTANCE.getPretended(), null, $composer2, 0, 1);
            // The status shows "real" while no plan is pretended and "pretending" otherwise, and
            // PretendToggle supplies this row's switch.
            SettingsRows.DetailRow(
                    "Real license",
                    "Pick a plan below to pretend. Plugins, MCP, mutation and multi-device react like for a customer.",
                    currentPlan(pretended$delegate) == null ? "real" : "pretending",
                    (Function2) ComposableLambdaKt.rememberComposableLambda(6582450, true, (Function2) (rowComposer, rowChanged) -> PretendToggle(pretended$delegate, (Composer) rowComposer, ((Integer) rowChanged).intValue()), $composer2, 54),
                    $composer2,
                    3126,
                    0);
            $composer2.startReplaceGroup(1011618050);
            Iterable plans = LicenseSimulator.LicensePlan.getEntries();
            for (Object element : plans) {
                LicenseSimulator.LicensePlan plan = (LicenseSimulator.LicensePlan) element;
                // Rows follow the order of getEntries, and only the row whose plan equals the
                // pretended one shows "active", so at most one row is marked; pretending plan B
                // marks B's row and leaves the others without status.
                SettingsRows.DetailRow(
                        plan.getLabel(),
                        null,
                        currentPlan(pretended$delegate) == plan ? "active" : null,
                        (Function2) ComposableLambdaKt.rememberComposableLambda(-1527147364, true, (Function2) (rowComposer, rowChanged) -> PlanRow(plan, pretended$delegate, (Composer) rowComposer, ((Integer) rowChanged).intValue()), $composer2, 54),
                        $composer2,
                        3072,
                        2);
            }
            $composer2.endReplaceGroup();
            ResetSection.ResetPanel($composer2, 0);
            UpdatePolicyScreen.UpdatePolicyContent($composer2, 0);
        }
        // A null scope means nothing read here can trigger a rerun; otherwise the scope gets a
        // callback that calls this function again with bit 1 added to the flags.
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((Function2) (scopeComposer, scopeChanged) -> {
                DeveloperContent((Composer) scopeComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            });
        }
    }

    private static LicenseSimulator.LicensePlan currentPlan(State<? extends LicenseSimulator.LicensePlan> $pretended$delegate) {
        return (LicenseSimulator.LicensePlan) $pretended$delegate.getValue();
    }

    /**
     * Turning the real-license switch on clears the pretended plan, and turning it off does
     * nothing, so leaving pretend mode happens only by choosing a plan row.
     */
    private static Unit resetPlan(boolean on) {
        if (on) {
            LicenseSimulator.INSTANCE.pretend(null);
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit PretendToggle(State $pretended$delegate, Composer $composer, int $changed) {
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            boolean checked = currentPlan($pretended$delegate) == null;
            // The callback captures no changing value, so it is created on first composition and
            // reused from the composer afterwards.
            Object rememberedValue = $composer.rememberedValue();
            if (rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function1) boolVal ->
                        resetPlan(((Boolean) boolVal).booleanValue());
                $composer.updateRememberedValue(rememberedValue);
            }
            ConductorAtomsKt.Toggle(checked, (Function1) rememberedValue, null, false, $composer, 48, 12);
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * On passes the row's plan and off passes null; with plan B active, toggling B off calls
     * pretend(null), and the real-license row becomes checked.
     */
    private static Unit selectPlan(LicenseSimulator.LicensePlan plan, boolean on) {
        LicenseSimulator.LicensePlan licensePlan;
        LicenseSimulator licenseSimulator = LicenseSimulator.INSTANCE;
        if (on) {
            licensePlan = plan;
        } else {
            licensePlan = null;
        }
        licenseSimulator.pretend(licensePlan);
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit PlanRow(LicenseSimulator.LicensePlan plan, State $pretended$delegate, Composer $composer, int $changed) {
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            boolean checked = currentPlan($pretended$delegate) == plan;
            // The callback captures the plan, so it is rebuilt when this row's plan, compared by
            // ordinal, changes.
            boolean changed = $composer.changed(plan.ordinal());
            Object rememberedValue = $composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function1) on ->
                        selectPlan(plan, ((Boolean) on).booleanValue());
                $composer.updateRememberedValue(rememberedValue);
            }
            ConductorAtomsKt.Toggle(checked, (Function1) rememberedValue, null, false, $composer, 0, 12);
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
