package app.ui.plugins

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's in-process bus for navigation commands ("ui_destinations"): the open project's
 * [EffectListener] runs commands, the projects home offers its [SelectionListener], and
 * screens register callbacks that [clear] runs to bring dialogs back to rest.
 */
object EffectBus {
    /** One place a command can open, with the words that describe it. */
    data class Destination(val id: String, val description: String)

    /** Runs navigation commands; [execute] returns an error message or null when it worked. */
    interface EffectListener {
        val destinations: List<Destination>
        fun execute(command: String): String?
    }

    /** The projects home's view of which project is open. */
    interface SelectionListener {
        fun currentProjectName(): String?
        fun clearSelection()
        fun selectProject(projectName: String)
        fun findProjectName(projectName: String): String?
    }

    private val effectListeners = CopyOnWriteArrayList<EffectListener>()
    private val selectionListeners = CopyOnWriteArrayList<SelectionListener>()
    private val callbacks = CopyOnWriteArrayList<() -> Unit>()

    fun register(listener: EffectListener) { effectListeners += listener }

    fun unregister(listener: EffectListener) { effectListeners -= listener }

    /** The listener registered last, which belongs to the screen showing now. */
    fun listener(): EffectListener? = effectListeners.lastOrNull()

    fun addListener(listener: SelectionListener) { selectionListeners += listener }

    fun removeListener(listener: SelectionListener) { selectionListeners -= listener }

    fun addCallback(callback: () -> Unit) { callbacks += callback }

    fun removeCallback(callback: () -> Unit) { callbacks -= callback }

    /** Runs every registered callback, closing the dialogs and popups they own. */
    fun clear() {
        callbacks.forEach { it() }
    }
}
