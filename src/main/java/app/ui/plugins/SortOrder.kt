package app.ui.plugins

/** The order a preset runs its scenarios in. */
enum class SortOrder { DEFAULT }
