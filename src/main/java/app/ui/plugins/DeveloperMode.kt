package app.ui.plugins

/** The developer settings page shows in dev builds only. */
object DeveloperMode {
    fun isEnabled(): Boolean = DebugBuild.isDebug()
}
