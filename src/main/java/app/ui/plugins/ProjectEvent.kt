package app.ui.plugins

/** What happens to the open project, as the app tells its parts. */
sealed class ProjectEvent {
    /** The project [name] is open and its plugins are in. */
    data class Opened(val name: String) : ProjectEvent()

    /** No project is open any more. */
    object Closed : ProjectEvent()
}
