/*
 * Lets a text command drive the app's UI, and lists the commands that would work right now. The
 * destinations getter builds that list from fixed entries, the enabled plugins, the settings pages
 * and the current units, scenarios and chains, all read fresh from the State holders on each call.
 * execute parses a command, resets panels and dialogs, and then dispatches by command kind: a
 * fixed destination, a settings page, a plugin tab, or a verb on a named target. Every path
 * returns null on success or a message for the caller. Resolving a target selects it and switches
 * to the Flows screen before any verb runs.
 */
package app.ui.plugins

import androidx.compose.runtime.State
import ge.devtool.app.plugin.api.PluginDescriptor

/**
 * The State parameters are read at call time rather than copied, so each command sees the latest
 * device state, plugins and dialog callback. controller holds the screen and selection, panels
 * holds the dialog and popup flags, and strengthChecks holds the strength-check view.
 */
internal class DestinationNavigator(
    private val controller: TabsState,
    private val panels: SuiteEditorState,
    private val uiState: State<DeviceState>,
    private val pluginsState: State<List<PluginDescriptor>>,
    private val pluginsDialogState: State<(() -> Unit)?>,
    private val onOpenPlugins: () -> Unit,
    private val strengthChecks: ScenarioEditor,
) : EffectBus.EffectListener {
    /** Every destination that can be opened now, with its description. */
    override val destinations: List<EffectBus.Destination> get() {
        // The plugins entry exists only while the State holds a callback. This matches
        // requirePluginsDialog, which reports an error when the callback is null.
        val pluginsDialog = if (pluginsDialogState.value != null) {
            listOf(EffectBus.Destination("plugins", "Plugins dialog (marketplace, installed, updates)"))
        } else {
            emptyList()
        }
        // The state is read once, so the unit, scenario and chain groups all come from the same
        // snapshot.
        val state = uiState.value
        return baseDestinations
            // The Git changes panel is only listed when the project is in Git.
            .filterNot { it.id == "changes" && !isInGitRepo() }
            // One destination per enabled plugin: openPlugin() looks it up
            // by the plugin's id.
            .plus(
                pluginsState.value.map { plugin ->
                    EffectBus.Destination("plugin:${plugin.id}", "${plugin.name} plugin tab")
                },
            )
            // One destination per settings page.
            .plus(
                Command.names().map { id ->
                    EffectBus.Destination("settings:$id", "Settings › $id")
                },
            )
        .plus(pluginsDialog)
        .plus(destinationsFor("unit", state.units.map { it.id to it.label }, "Unit %s in the editor"))
        .plus(destinationsFor("scenario", state.scenarios.map { it.id to it.label }, "Scenario %s"))
        .plus(destinationsFor("chain", state.chains.map { it.id to it.label }, "Chain %s"))
        .plus(unitActions)
    }

    /**
     * One group of destinations: its entries, and when two of them share a
     * name, those are addressed by their id instead.
     */
    private fun destinationsFor(
        kind: String,
        entries: List<Pair<String, String>>,
        wording: String,
    ): List<EffectBus.Destination> {
        // Maps each label shared by two or more entries to those entries. For example, given
        // (u1,"Login"), (u2,"Login") and (u3,"Home"), only "Login" is a key.
        val duplicateNames = entries
            .groupBy { (_, name) -> name }
            .filterValues { it.size > 1 }
        return entries.map { (id, name) ->
            val ambiguous = name in duplicateNames
            val shown = if (ambiguous) "$name ($id)" else name
            // With that example, this yields "unit:u1" described as "Unit Login (u1) in the
            // editor", "unit:u2", and "unit:Home". resolveTarget accepts either form.
            EffectBus.Destination("$kind:${if (ambiguous) id else name}", wording.format(shown))
        }
    }

    override fun execute(command: String): String? {
            // A parse failure returns its message before anything is reset. The parsed value
            // shadows the raw string from here on.
            val command = Command.parse(command).getOrElse { return it.message }
    val closing = command == Command.None
            // Parsing first keeps a malformed command from resetting
            // anything. Only a close also closes the tabs.
            resetPanels(closeTabs = closing)
            // Returns the error message for the caller, or null on success. Command.None does
            // nothing beyond the reset.
            return when (command) {
                Command.None -> null
                is Command.Key -> openDestination(command.key)
                is Command.Tab -> {
                    // This branch has no failure path; whatever name was parsed goes straight to
                    // panels.
                    panels.openSettings(command.name)
                    null
                }
                is Command.Plugin -> openPlugin(command.id)
                is Command.Verb -> {
                    // Resolving selects the target and shows Flows as a side effect. That happens
                    // even when the verb later fails, as schedule does for a unit.
                    val target = resolveTarget(command.kind, command.name)
                        .getOrElse { return it.message }
                    // Any verb other than runMutation or history falls through to scheduleTarget,
                    // so an unrecognised verb is handled as schedule.
                    when (command.verb) {
                        "runMutation" -> openTarget(command.kind, target)
                        "history" -> { uiState.value.commands.onHistory(target.name(), command.name); null }
                        else -> scheduleTarget(command.kind, target)
                    }
                }
                is Command.Target -> {
                    // A bare target is selected and shown; only failure is reported, and the
                    // resolved value is dropped.
                    resolveTarget(command.kind, command.name)
                        .onFailure { return it.message }
                    null
                }
            }
    }

    private fun openDestination(name: String): String? {
        // Unlisted ids get the shared unknown-destination message. "plugins" is handled here even
        // though it is only listed while its dialog is available.
        val action = destinationActions[name] ?: return unknownDestination(name)
        return action()
    }

    private fun requirePluginsDialog(): String? {
        // A null callback means the dialog is unavailable, so nothing opens.
        val openPluginsDialog = pluginsDialogState.value ?: return "The Plugins dialog is turned off."
        openPluginsDialog()
        return null
    }

    private fun requireOpenUnit(panel: String, open: () -> Unit): String? {
        // The panel belongs to a unit's editor, so the current selection must be a FlowRef. A
        // selected scenario or chain, or no selection, is rejected before the screen changes.
        if (controller.selection !is PipelineSelection.FlowRef) {
            return "Open a unit first (unit:<name>): the $panel is part of its editor."
        }
        showScreen(controller, Screen.Flows)
        open()
        return null
    }

    private fun openPlugin(id: String): String? {
        // pluginsState holds the enabled plugins, so any other id, including a disabled plugin,
        // fails here.
        val plugin = pluginsState.value.firstOrNull { it.id == id }
            ?: return "Plugin '$id' isn't enabled. Enable it in the Plugins dialog."
        // The screen is set directly instead of through showScreen, so navCollapsed keeps its
        // value.
        controller.screen = Screen.Plugin(plugin)
        return null
    }

    private fun resolveTarget(kind: String, name: String): Result<PipelineSelection> {
        val state = uiState.value
        // Any kind other than unit or scenario is looked up among the chains.
        val targets = when (kind) {
            "unit" -> state.units.map { it.id to it.label }
            "scenario" -> state.scenarios.map { it.id to it.label }
            else -> state.chains.map { it.id to it.label }
        }
        // An exact id match wins over labels; otherwise the label must match exactly one entry.
        // Two units labelled "A" and the name "A" give "2 units are named 'A'…". A name that
        // matches neither an id nor a label gives "No unit 'A'…".
        val id = targets.firstOrNull { it.first == name }?.first
            ?: targets.filter { it.second == name }.singleOrNull()?.first
            ?: return Result.failure(IllegalArgumentException(
                if (targets.count { it.second == name } > 1) {
                    "${targets.count { it.second == name }} ${kind}s are named '$name': use the id from ui_destinations."
                } else {
                    "No $kind '$name'. Call ui_destinations."
                },
            ))
        val target = when (kind) {
            "unit" -> PipelineSelection.FlowRef(id)
            "scenario" -> PipelineSelection.PipelineRef(id)
            else -> PipelineSelection.ChainRef(id)
        }
        // The selection and screen change only once the target is found; failures leave both
        // untouched.
        controller.selectTarget(target)
        showScreen(controller, Screen.Flows)
        return Result.success(target)
    }

    private fun openTarget(kind: String, target: PipelineSelection): String? {
        // The dialog is opened through the commands object from the current device state, and this
        // path never returns an error.
        val commands = uiState.value.commands
        when (kind) {
            "unit" -> commands.onUnit(target.name())
            "scenario" -> commands.onScenario(target.name())
            else -> commands.onChain(target.name())
        }
        return null
    }

    /**
     * Units are rejected, but by the time this runs resolveTarget has already selected the unit.
     */
    private fun scheduleTarget(kind: String, target: PipelineSelection): String? = when (kind) {
        "scenario" -> { panels.selectedFilter = FlowStep.Pipeline(target.name()); null }
        "chain" -> { panels.selectedFilter = FlowStep.Chain(target.name()); null }
        else -> "Only scenarios and chains have a schedule."
    }

    /**
     * Bring the panels and dialogs back to their resting state before a
     * command runs; with [closeTabs] the tabs are closed too.
     */
    private fun resetPanels(closeTabs: Boolean) {
        // Each command starts from the same resting state, so effects left by an earlier command
        // don't carry over.
        EffectBus.clear()
        panels.resetIfIdle()
        panels.devicesOpen = false
        panels.runDialogOpen = false
        panels.selectedGroup = null
        panels.range = null
        panels.previousRange = null
        strengthChecks.clearPreview()
        strengthChecks.clearPicked()
        strengthChecks.clearFilters()
        strengthChecks.resetView()
        // Only a close command (Command.None) closes the strength-check tabs; every other command
        // keeps them.
        if (closeTabs) strengthChecks.closeAllTabs()
    }

    private fun showScreen(controller: TabsState, screen: Screen) {
        // Kept as a helper so that every switch to Flows made through it also expands the
        // navigation.
        controller.screen = screen
        // Every switch to Flows through here also clears navCollapsed. Calls that use setScreen
        // directly, such as home and plugin tabs, leave it as it is.
        if (screen is Screen.Flows) controller.navCollapsed = false
    }

    /**
     * Each case yields the id, never the label, so the commands and filters always receive an id.
     */
    private fun PipelineSelection.name(): String = when (this) {
        is PipelineSelection.FlowRef -> id
        is PipelineSelection.PipelineRef -> id
        is PipelineSelection.ChainRef -> id
    }

    /**
     * Select the target of the current strength check, or else of the
     * latest one, and show it.
     */
    private fun openStrengthCheck(): String? {
        // The running check is used unless it has a target but no steps yet. In that case, or with
        // no progress at all, the latest finished check is shown instead.
        strengthChecks.progress.value
            ?.takeIf { !(it.target != null && it.steps.isEmpty()) }
            ?.let { progress ->
                resolveTarget(progress.mode.name.lowercase(), progress.name)
                    .onFailure { return it.message }
                // This line is reached only when the target resolved; a failure has already
                // returned its message.
                strengthChecks.open()
                return null
            }
        // With neither usable progress nor a previous check, there is nothing to select.
        val latest = strengthChecks.latest()
            ?: return "No strength check has measured anything yet. Start one from runMutation:<kind>:<name>."
        // The mode name, lowercased, serves as the kind. Any mode other than unit or scenario
        // resolves among the chains.
        resolveTarget(latest.mode.name.lowercase(), latest.name)
            .onFailure { return it.message }
        strengthChecks.select(latest)
        return null
    }

    /** Whether the open project is in a Git repository. */
    private fun isInGitRepo(): Boolean =
        GitTracker.current()?.state()?.value is GitState.InRepository

    /**
     * Used only for ids that have no action in destinationActions.
     */
    private fun unknownDestination(input: String): String =
        "Unknown destination '$input'. Call ui_destinations."

    /**
     * "plugins" is missing from baseDestinations because the getter adds it only while its dialog
     * callback is set. The "changes" entry is dropped there whenever the project is not in Git.
     */
    private companion object {
        /** The fixed destinations, each with its description. */
        private val baseDestinations = listOf(
            EffectBus.Destination("home", "Home tab (stats, now running, recent runs, pinned, regression builder)"),
            EffectBus.Destination("flows", "Flows tab (project tree and editor)"),
            EffectBus.Destination("palette", "Command palette (⌘K)"),
            EffectBus.Destination("devicePicker", "Device picker popup (top bar)"),
            EffectBus.Destination("deviceList", "Devices dialog"),
            EffectBus.Destination("projectSwitcher", "Project switcher popup"),
            EffectBus.Destination("profiles", "Profiles dialog (apps, params, translations)"),
            EffectBus.Destination("newFlow", "New flow dialog"),
            EffectBus.Destination("regressionRun", "Run regression suite dialog (Home)"),
            EffectBus.Destination("changes", "Git changes panel (project in Git)"),
            EffectBus.Destination("console", "Run console"),
            EffectBus.Destination("noSelection", "Flows tab with nothing open in the editor"),
            EffectBus.Destination("strengthCheck", "The latest strength check: its unit, scenario or chain, with the progress or summary"),
            EffectBus.Destination("inspector", "Inspector panel of the open unit"),
            EffectBus.Destination("commands", "Commands panel of the open unit"),
            EffectBus.Destination("close", "Close every open dialog and popup"),
        )

        /** Destinations that act on a named unit, scenario or chain. */
        private val unitActions = listOf(
            EffectBus.Destination("runMutation:<unit|scenario|chain>:<name>", "Run Mutation start dialog for it"),
            EffectBus.Destination("history:<unit|scenario|chain>:<name>", "History dialog (runs and strength checks)"),
            EffectBus.Destination("schedule:<scenario|chain>:<name>", "Schedule dialog"),
        )
    }

    /** The action of each destination id; each returns an error message or null. */
    private val destinationActions = mapOf<String, () -> String?>(
        "home" to { controller.screen = Screen.Home; null },
        "flows" to { showScreen(controller, Screen.Flows); controller.columnMode = ExecutionMode.DEFAULT; null },
        "palette" to { panels.paletteOpen = true; null },
        "devicePicker" to { panels.devicePickerOpen = true; null },
        "deviceList" to { panels.devicesOpen = true; null },
        "projectSwitcher" to { panels.projectSwitcherOpen = true; null },
        "profiles" to { onOpenPlugins(); null },
        "plugins" to { requirePluginsDialog() },
        "newFlow" to { openNewFlow(controller, panels, uiState.value); null },
        "regressionRun" to { controller.screen = Screen.Home; panels.runDialogOpen = true; null },
        "changes" to { if (isInGitRepo()) { controller.showChanges(); null } else "The project is not in a Git repository." },
        "console" to { controller.openConsole(); null },
        "noSelection" to { showScreen(controller, Screen.Flows); controller.selection = null; null },
        "strengthCheck" to { openStrengthCheck() },
        "inspector" to { requireOpenUnit("inspector") { controller.panelExpanded = true } },
        "commands" to { requireOpenUnit("commands panel") { controller.asideVisible = true } },
    )
}
