package app.ui.plugins

/** What a preset entry names: a pipeline (scenario) or a chain. */
enum class PresetKind { Pipeline, Chain }
