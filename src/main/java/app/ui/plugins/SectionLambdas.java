/*
 * Holds nine prebuilt composable lambdas, each drawing one settings section by calling that
 * section's composable with no arguments. Each lambda is created when the class loads, under its
 * own fixed key. It is exposed through a matching getter that always returns the same instance.
 * Each render method follows one pattern: it runs the section when the caller reports a change or
 * forces a run. Otherwise it skips to the end of its group and keeps what was drawn before.
 */
package app.ui.plugins;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SectionLambdas {
    public static final SectionLambdas INSTANCE = new SectionLambdas();

    /**
     * The nine keys are all distinct, which lets Compose tell the lambdas apart in its slot table.
     * The false argument marks each one as untracked.
     */
    private static Function2<Composer, Integer, Unit> runsSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -173556145, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderRunsSection
    );

    private static Function2<Composer, Integer, Unit> driversSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -344855098, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderDriversSection
    );

    private static Function2<Composer, Integer, Unit> setupSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1149057351, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderSetupSection
    );

    private static Function2<Composer, Integer, Unit> shortcutsSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1651997496, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderShortcutsSection
    );

    private static Function2<Composer, Integer, Unit> storageSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -158085047, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderStorageSection
    );

    private static Function2<Composer, Integer, Unit> privacySectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1335827402, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderPrivacySection
    );

    private static Function2<Composer, Integer, Unit> licenseSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1465227445, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderLicenseSection
    );

    private static Function2<Composer, Integer, Unit> helpSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            28685004, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderHelpSection
    );

    private static Function2<Composer, Integer, Unit> developerSectionLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            676846802, false, (Function2<Composer, Integer, Unit>) SectionLambdas::renderDeveloperSection
    );

    /**
     * Renders RunSettingsKt.RunSettings; exposed through getRunsSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -173556145, startOffset = 9138, endOffset = 9155)
    private static final Unit renderRunsSection(Composer composer, int changed) {
        // A skip happens only when bit 0 is clear and the low two bits equal 2. For example,
        // changed = 2 skips, while changed = 0 or changed = 3 (forced) runs.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            // Passing 0 as the changed flags leaves RunSettings to decide for itself whether to
            // recompose.
            RunSettingsKt.RunSettings(composer, 0);
        } else {
            // On a skip, the runs section's earlier output stays in place without RunSettings
            // being called.
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders DriversSettings.DriversSection; exposed through getDriversSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -344855098, startOffset = 9228, endOffset = 9248)
    private static final Unit renderDriversSection(Composer composer, int changed) {
        // Same skip test as the runs section. Nothing is passed into DriversSection, so the test
        // depends only on the caller's flags.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            DriversSettings.DriversSection(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Draws SetupSection.SetupContent for setupSectionLambda, using the same run-or-skip rule as
     * the other sections.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1149057351, startOffset = 9317, endOffset = 9342)
    private static final Unit renderSetupSection(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            // SetupContent receives changed flags 0, so it performs its own change checks.
            SetupSection.SetupContent(composer, 0);
        } else {
            // skipToGroupEnd moves the composer past this group's slots as if the body had run.
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders ShortcutReferenceKt.KeyboardShortcuts; exposed through getShortcutsSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1651997496, startOffset = 9419, endOffset = 9441)
    private static final Unit renderShortcutsSection(Composer composer, int changed) {
        // A forced recomposition (bit 0 set) runs KeyboardShortcuts even when the caller reports
        // no change.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            ShortcutReferenceKt.KeyboardShortcuts(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders StorageScreenKt.StorageScreen; exposed through getStorageSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -158085047, startOffset = 9514, endOffset = 9534)
    private static final Unit renderStorageSection(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            StorageScreenKt.StorageScreen(composer, 0);
        } else {
            // Keeps the StorageScreen output from the previous composition when the body is
            // skipped.
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders PrivacyScreen.PrivacyContent; exposed through getPrivacySectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1335827402, startOffset = 9607, endOffset = 9627)
    private static final Unit renderPrivacySection(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            // Flags 0 leave PrivacyContent's own change tracking in charge.
            PrivacyScreen.PrivacyContent(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders AboutSection.AboutContent; exposed through getLicenseSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1465227445, startOffset = 9700, endOffset = 9725)
    private static final Unit renderLicenseSection(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            // No state is captured here, so the output depends only on what AboutContent reads
            // itself.
            AboutSection.AboutContent(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders HelpScreen.HelpContent; exposed through getHelpSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 28685004, startOffset = 9792, endOffset = 9809)
    private static final Unit renderHelpSection(Composer composer, int changed) {
        // Same run-or-skip rule, with HelpContent called using changed flags 0.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            HelpScreen.HelpContent(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Renders DeveloperScreen.DeveloperContent; exposed through getDeveloperSectionLambda.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 676846802, startOffset = 9929, endOffset = 9951)
    private static final Unit renderDeveloperSection(Composer composer, int changed) {
        // Same run-or-skip rule. The forced bit arrives when this lambda's scope is rerun.
        if (composer.shouldExecute((changed & 3) != 2, 1 & changed)) {
            DeveloperScreen.DeveloperContent(composer, 0);
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    /**
     * Each getter returns the field set at class load and never a new lambda, so repeated calls
     * give identical instances.
     */
    public final Function2<Composer, Integer, Unit> getRunsSectionLambda() {
        return runsSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getDriversSectionLambda() {
        return driversSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getSetupSectionLambda() {
        return setupSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getShortcutsSectionLambda() {
        return shortcutsSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getStorageSectionLambda() {
        return storageSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getPrivacySectionLambda() {
        return privacySectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getLicenseSectionLambda() {
        return licenseSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getHelpSectionLambda() {
        return helpSectionLambda;
    }

    public final Function2<Composer, Integer, Unit> getDeveloperSectionLambda() {
        return developerSectionLambda;
    }
}
