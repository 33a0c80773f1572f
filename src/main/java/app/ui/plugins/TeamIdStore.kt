package app.ui.plugins

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Writes the last value given to [save] through [writeTarget] once typing pauses, off the UI
 * thread; [stop] writes a pending value at once.
 */
class TeamIdStore<T>(private val writeTarget: (T) -> Unit, private val delayMs: Long = 400) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "TeamIdStore").apply { isDaemon = true } }
    private var pending: ScheduledFuture<*>? = null
    private var value: Any? = NONE

    @Synchronized
    fun save(next: T) {
        pending?.cancel(false)
        value = next
        pending = executor.schedule({ flush() }, delayMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        pending?.cancel(false)
        pending = null
        flush()
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    private fun flush() {
        val next = value
        if (next === NONE) return
        value = NONE
        writeTarget(next as T)
    }

    private object NONE
}
