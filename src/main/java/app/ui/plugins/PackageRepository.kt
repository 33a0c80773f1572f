/*
 * Keeps the shell screen's command templates as one observable list. The list is the built-in set
 * merged with the user's saved templates and ordered by how recently each command was picked. All
 * state is one `Saved` snapshot, loaded from `SettingsStore` when the object is first used. Each
 * change builds a new `Saved`, and `write` stores it, persists it and republishes the ordered list
 * to collectors of `packages()`.
 */
package app.ui.plugins

import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * The shell screen's command templates: the built-in ones and the user's own (kept in
 * [SettingsStore]), the ones used last first.
 */
object PackageRepository {
    private const val KEY = "shellTemplates"
    /**
     * `recent` keeps at most this many commands. Older picks drop off the end, and their templates
     * fall back behind every recent one.
     */
    private const val RECENT_MAX = 20

    @Serializable
    private data class Saved(val custom: List<CommandTemplate> = emptyList(), val recent: List<String> = emptyList())

    private val builtIn = listOf(
        CommandTemplate("List packages", "adb -s {serial} shell pm list packages", DevicePlatform.ANDROID),
        CommandTemplate("Clear app data", "adb -s {serial} shell pm clear {pkg}", DevicePlatform.ANDROID),
        CommandTemplate("Uninstall app", "adb -s {serial} uninstall {pkg}", DevicePlatform.ANDROID),
        CommandTemplate("Animation scale", "adb -s {serial} shell settings get global window_animation_scale", DevicePlatform.ANDROID),
        CommandTemplate("Device model", "adb -s {serial} shell getprop ro.product.model", DevicePlatform.ANDROID),
        CommandTemplate("List simulators", "xcrun simctl list devices --json", DevicePlatform.IOS),
        CommandTemplate("Boot simulator", "xcrun simctl boot {serial}", DevicePlatform.IOS),
        CommandTemplate("Shut down simulator", "xcrun simctl shutdown {serial}", DevicePlatform.IOS),
    )

    /**
     * Read once on first access; a null from `SettingsStore` starts from an empty `Saved`.
     */
    private var saved = SettingsStore.get(KEY, Saved.serializer()) ?: Saved()
    private val templates = MutableStateFlow(ordered(saved))

    fun packages(): StateFlow<List<CommandTemplate>> = templates.asStateFlow()

    /** Adds the user's own [template]; one with the same command is replaced. */
    fun savePackage(template: CommandTemplate) = write(
        saved.copy(custom = saved.custom.filter { it.command != template.command } + template.copy(custom = true)),
    )

    /** Notes that [command] was picked, so its template moves to the top. */
    fun saveCommand(command: String) = write(
        saved.copy(recent = (listOf(command) + saved.recent.filter { it != command }).take(RECENT_MAX)),
    )

    /**
     * Writes are serialized on this object. Within one write, the snapshot, the stored copy and
     * the published list are updated in that order.
     */
    @Synchronized
    private fun write(next: Saved) {
        saved = next
        SettingsStore.set(KEY, Saved.serializer(), next)
        templates.value = ordered(next)
    }

    private fun ordered(saved: Saved): List<CommandTemplate> {
        // A custom template whose command equals a built-in's hides that built-in. The sort is
        // stable, so unpicked templates keep built-in-then-custom order. Example: recent = [B, A]
        // gives B rank 0, A rank 1 and every other template `Int.MAX_VALUE`.
        val all = builtIn.filter { b -> saved.custom.none { it.command == b.command } } + saved.custom
        return all.sortedBy { t -> saved.recent.indexOf(t.command).let { if (it < 0) Int.MAX_VALUE else it } }
    }
}
