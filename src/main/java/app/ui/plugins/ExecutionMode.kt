package app.ui.plugins

/** How the Flows screen orders its runs: the default order or the alternate one. */
enum class ExecutionMode { DEFAULT, ALTERNATE }
