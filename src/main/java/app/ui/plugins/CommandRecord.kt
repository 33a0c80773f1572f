package app.ui.plugins

/** One command run in a device shell: when, what, what it printed and whether it failed. */
data class CommandRecord(
    val timestamp: Long,
    val command: String,
    val output: String,
    val failed: Boolean,
)
