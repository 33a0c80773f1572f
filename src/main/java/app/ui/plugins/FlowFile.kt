package app.ui.plugins

import java.io.File

/** A flow's file as read from disk, with its text. */
data class FlowFile(val id: String, val file: File, val content: String)
