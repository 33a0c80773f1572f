package app.ui.plugins

import java.io.File

/** Opens a folder the way the user has set. */
fun interface ChromeSettings {
    fun open(folder: File)
}
