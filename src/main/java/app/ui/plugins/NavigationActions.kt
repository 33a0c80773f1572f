package app.ui.plugins

/** The window's app-wide actions; the quit handler is handed in by the window once it has it. */
class NavigationActions {
    private var quit: () -> Unit = {}

    fun setQuitHandler(handler: () -> Unit) {
        quit = handler
    }

    /** The action that quits the app. */
    fun action(): () -> Unit = quit
}
