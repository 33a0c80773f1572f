package app.ui.plugins

/** The flow a new, empty project starts with. */
val sampleFlow: String = """
    # Welcome to Dev Scenario. A flow is a list of steps, one a line, run top to bottom.
    launchApp
    tap "Get started"
    assertVisible "Welcome"
""".trimIndent() + "\n"
