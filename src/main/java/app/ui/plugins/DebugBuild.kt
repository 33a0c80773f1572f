package app.ui.plugins

import ge.devtool.app.storage.AppFlavor

/** What kind of build and machine this is. */
object DebugBuild {
    /** A dev build (see [AppFlavor]). */
    fun isDebug(): Boolean = AppFlavor.isDev()

    fun isMac(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")
}
