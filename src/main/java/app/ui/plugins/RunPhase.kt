package app.ui.plugins

/** What the status bar's run block shows: the run button, a running note, or idle. */
enum class RunPhase { Trigger, Running, Idle }
