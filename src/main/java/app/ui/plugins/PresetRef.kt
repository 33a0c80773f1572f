package app.ui.plugins

import kotlinx.serialization.Serializable

/** A scenario or chain a preset takes in, by [kind] and id ([key]). */
@Serializable
data class PresetRef(val kind: PresetKind, val key: String) {
    /** The scenario or chain as what the Flows screen opens. */
    fun toSelectionKey(): PipelineSelection = when (kind) {
        PresetKind.Pipeline -> PipelineSelection.PipelineRef(key)
        PresetKind.Chain -> PipelineSelection.ChainRef(key)
    }
}
