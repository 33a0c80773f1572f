package app.ui.plugins

/** Where a run, or one step of it, stands. */
enum class RunState { IDLE, RUNNING, BLOCKED, PASSED, FAILED }
