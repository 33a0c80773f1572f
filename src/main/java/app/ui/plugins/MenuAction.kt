package app.ui.plugins

/** Menu commands counted in the usage statistics. */
enum class MenuAction { HELP }
