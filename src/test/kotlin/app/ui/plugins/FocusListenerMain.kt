package app.ui.plugins

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking

/** Test main for [InstanceLockTest]: a running copy that listens for hand-offs and prints "focused". */
object FocusListenerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        singleInstance.startListener()
        runBlocking {
            singleInstance.focusEvents.onSubscription { println("listening") }.first()
            println("focused")
        }
    }
}
