/*
 * Runs the command-line handler when the first argument is "--cli" and exits with its code;
 * otherwise it starts the Compose window application.
 */
package ge.devtool.app

import androidx.compose.ui.window.application
import app.ui.plugins.AppStartup
import app.ui.plugins.AppWindowContent
import app.ui.plugins.CliHandler
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.firstOrNull() == "--cli") {
        exitProcess(CliHandler.run(args.drop(1).toTypedArray()))
    }
    AppStartup.configureSystemProperties()
    application(content = AppWindowContent.getWindowContent())
}
