package app.ui.plugins

/** What the pipelines panel asks its host to edit: an item (flow, scenario or chain) by id, or one step of a scenario or chain. */
sealed class EditRequest {
    data class Item(val id: String) : EditRequest()

    data class PipelineStep(val pipelineId: String, val step: String) : EditRequest()

    data class ChainStep(val chainId: String, val step: String) : EditRequest()
}
