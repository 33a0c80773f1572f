package app.ui.plugins

import kotlinx.serialization.Serializable

/** What a preset entry names: a pipeline (scenario) or a chain. */
@Serializable
enum class PresetKind { Pipeline, Chain }
