package app.ui.plugins

import java.io.File

/** A file of a suite the editor has open. */
data class SuiteFile(val name: String, val file: File)
