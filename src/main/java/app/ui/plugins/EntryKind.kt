package app.ui.plugins

/** What a list entry opens: a scenario or a chain. */
enum class EntryKind { SCENARIO, CHAIN }
