package app.ui.plugins

import java.io.File

/** One kept version of a flow: the [file] holding its text and when it was kept. */
data class LocalVersion(val file: File, val timestamp: Long)
