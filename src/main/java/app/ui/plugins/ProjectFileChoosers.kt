package app.ui.plugins

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Asks for a folder to open as a project; null when the user cancels. */
fun chooseProjectFile(): File? = choose(JFileChooser.DIRECTORIES_ONLY, "Open a project folder", null)

/** Asks for a project archive (.zip) to import; null when the user cancels. */
fun chooseImportFile(): File? =
    choose(JFileChooser.FILES_ONLY, "Import a project", FileNameExtensionFilter("Project archives (.zip)", "zip"))

/** Asks for a flow file (.ds) to import into the project; null when the user cancels. */
fun chooseFlowFile(): File? = choose(JFileChooser.FILES_ONLY, "Import a flow", FileNameExtensionFilter("Flows (.ds)", "ds"))

private fun choose(mode: Int, title: String, filter: FileNameExtensionFilter?): File? {
    val chooser = JFileChooser(System.getProperty("user.home")).apply {
        fileSelectionMode = mode
        dialogTitle = title
        filter?.let { fileFilter = it }
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
