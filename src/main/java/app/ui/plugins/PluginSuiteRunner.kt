package app.ui.plugins

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.plugin.api.ProjectSuite
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Plugin's bridge from a button click to the host's run machinery: [suiteSummaries] lists the
 * suites, [runSuite] validates a run's target and enqueues it, and the screen-opening helpers
 * switch the host's screen.
 */
object PluginSuiteRunner {

    /** Drives the host's screen changes. A click handler has no composable lifecycle to run in. */
    private val scope = MainScope()

    /** One `ProjectSuite` per suite, with how many presets are tagged for it. */
    fun suiteSummaries(viewModel: AppStore): List<ProjectSuite> {
        val state = buildSnapshot(viewModel)
        return state.presets.map { preset ->
            ProjectSuite(
                preset.name,
                PresetFilter.refsFor(preset, state).size,
            )
        }
    }

    /**
     * Create the `PendingReport` row for a suite run, targeting [deviceSerial] — and only
     * it. Fails while a scenario or a chain is running, and when the run can't be enqueued.
     */
    fun runSuite(viewModel: AppStore, suite: String, deviceSerial: String): Result<Unit> =
        runTaggedSuite(
            state = buildSnapshot(viewModel),
            devices = viewModel.devices.value,
            suite = suite,
            deviceSerial = deviceSerial,
            blocked = busyReason(viewModel),
        ).mapCatching { check(viewModel.session.enqueue(it)) { "another suite run is still going" } }

    /** Open the host's Home screen. Fire and forget: a failure is only logged. */
    fun openHome() = openRoute("home")

    /** Open the plugin screen named [name]. */
    fun openPlugin(name: String) = openRoute("plugin:$name")

    private fun openRoute(route: String) {
        scope.launch(Dispatchers.Main) {
            // A null result means the screen opened. Any other value is an error that is only
            // logged and never reaches the caller.
            EffectBus.listener()?.execute(route)?.let { error ->
                AppLogger.w(TAG, "Can't open $route: $error")
            }
        }
    }

    /**
     * The core of [runSuite]: resolve the suite, validate the target, build the row.
     * Kept free of the view model and the run machines.
     */
    fun runTaggedSuite(
        state: PresetState,
        devices: List<ConnectedDevice>,
        suite: String,
        deviceSerial: String,
        blocked: String?,
    ): Result<PendingReport> {
        // Each check or error below becomes a failed Result carrying its message, so the caller
        // gets the reason as text rather than an exception.
        return runCatching {
            // The message lambda runs only when blocked is non-null, so the !! cannot throw. Being
            // busy is checked first and wins over every other failure.
            check(blocked == null) { blocked!! }
            val preset = state.presets
                .firstOrNull { it.name == suite }
                ?: error("there is no suite named \"$suite\" any more")
            // A device with the right serial that is offline fails the same way as a missing one.
            // The row targets only this device.
            val device = devices.firstOrNull { it.serial == deviceSerial && it.isOnline }
                ?: error("the device isn't connected")
            val tags = PresetFilter.refsFor(preset, state)
                .map { ref -> KeyNormalizer.normalize(ref.kind.name) to ref.key }
            // A suite with no tagged presets is refused rather than enqueued as a run with nothing
            // to do.
            check(tags.isNotEmpty()) { "suite \"$suite\" has nothing tagged for it" }
            PendingReport(tags, listOf(device))
        }
    }

    /** Why a run can't start now: a scenario or a chain is running. Null when neither is. */
    private fun busyReason(viewModel: AppStore): String? = when {
        // When both a scenario and a chain are running, the scenario is named. A null run counts
        // as not running.
        viewModel.session.currentFlow.value?.status() == RunState.RUNNING -> "a scenario is running"
        viewModel.session.currentChain.value?.status() == RunState.RUNNING -> "a chain is running"
        else -> null
    }

    /**
     * Reads each current value once, so later changes are not seen by this snapshot.
     */
    private fun buildSnapshot(viewModel: AppStore): PresetState = PresetState(
        modules = viewModel.modules.value,
        configPresets = viewModel.scenarios.value,
        chainGroups = viewModel.chains.value,
        presets = viewModel.presetStore.presets.value,
    )

    private const val TAG = "PluginSuiteRuns"
}
