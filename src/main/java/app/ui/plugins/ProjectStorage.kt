package app.ui.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * Where a project's store keeps things: the project folder ([dirs]), its project file
 * ([views]), and in the data folder its flow index ([configs]) and view state ([logs]).
 */
class ProjectStorage(private val root: File, private val projectName: String) {
    fun dirs(): File = root

    fun views(): File = File(root, AppStore.PROJECT_FILE)

    fun configs(): File = AppPaths.flowIndexFile(projectName)

    fun logs(): File = File(AppPaths.projectDataDir(projectName), "view.json")
}
