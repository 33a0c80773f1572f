package app.ui.plugins

import ge.devtool.app.APP_VERSION

/** The command line (`--cli ARGS`): the version, or the usage text. */
object CliHandler {
    private const val USAGE = "Usage: --cli [--version]\n  --version  print the app's version"

    /** Answers [args] on standard output (errors on standard error); returns the exit status. */
    fun run(args: Array<String>): Int = when {
        args.isEmpty() -> 0.also { println(USAGE) }
        args.size == 1 && args[0] == "--version" -> 0.also { println(APP_VERSION) }
        else -> 2.also { System.err.println("Unknown argument: ${args.joinToString(" ")}\n$USAGE") }
    }
}
