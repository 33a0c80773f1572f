package app.ui.plugins

import ge.devtool.app.storage.AppLogger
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

    /** Routes waiting for a screen that can open them; each stays until a listener has run it. */
    class Inbox internal constructor() {
        private val waiting = CopyOnWriteArrayList<String>()

        /** [route] while it still waits, else null. */
        fun lookup(route: String): String? = route.takeIf { it in waiting }

        internal fun post(route: String) {
            waiting += route
        }

        internal fun take(route: String) = waiting.remove(route)

        internal fun deliver(listener: EffectListener) {
            waiting.forEach { route ->
                listener.execute(route)?.let { AppLogger.w("EffectBus", "Couldn't run $route: $it") }
                waiting.remove(route)
            }
        }
    }

    private val effectListeners = CopyOnWriteArrayList<EffectListener>()
    private val selectionListeners = CopyOnWriteArrayList<SelectionListener>()
    private val callbacks = CopyOnWriteArrayList<() -> Unit>()
    private val inbox = Inbox()

    /** Registers [listener] and hands it the routes that waited for a screen. */
    fun register(listener: EffectListener) {
        effectListeners += listener
        inbox.deliver(listener)
    }

    fun unregister(listener: EffectListener) { effectListeners -= listener }

    fun listeners(): List<EffectListener> = effectListeners

    /** The listener registered last, which belongs to the screen showing now. */
    fun listener(): EffectListener? = effectListeners.lastOrNull()

    /** Opens [route] on the screen showing now, or keeps it in the [inbox] until a screen registers. */
    fun post(route: String) {
        inbox.post(route)
        listener()?.let(inbox::deliver)
    }

    fun inbox(): Inbox = inbox

    /** The projects home's view of the open project, while it is showing. */
    fun session(): SelectionListener? = selectionListeners.lastOrNull()

    fun addListener(listener: SelectionListener) { selectionListeners += listener }

    fun removeListener(listener: SelectionListener) { selectionListeners -= listener }

    fun addCallback(callback: () -> Unit) { callbacks += callback }

    fun removeCallback(callback: () -> Unit) { callbacks -= callback }

    /** Runs every registered callback, closing the dialogs and popups they own. */
    fun clear() {
        callbacks.forEach { it() }
    }
}
