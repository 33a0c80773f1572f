package app.ui.plugins

/** Whether a project's folder lies in a git repository. */
sealed class GitState {
    /** Not checked yet. */
    object Unknown : GitState()

    object InRepository : GitState()

    object NotInRepository : GitState()
}
