package app.ui.plugins

/** How this copy of the app installs a downloaded update. */
object InstallAction {
    enum class InstallKind {
        /** The app prepares the update itself, then closes to finish it. */
        RESTART,

        /** A Mac copy run from outside Applications: it can't replace itself. */
        OUTSIDE_APPLICATIONS,

        /** The update's installer is opened for the user to run. */
        OPEN_INSTALLER,
    }

    /**
     * A packaged app (its launcher sets `jpackage.app-path`) updates itself unless it is a Mac
     * copy outside Applications; any other copy opens the installer.
     */
    fun current(): InstallKind {
        val appPath = System.getProperty("jpackage.app-path") ?: return InstallKind.OPEN_INSTALLER
        return if (DebugBuild.isMac() && !appPath.startsWith("/Applications/")) InstallKind.OUTSIDE_APPLICATIONS else InstallKind.RESTART
    }
}
