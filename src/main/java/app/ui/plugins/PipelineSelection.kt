package app.ui.plugins

/** What the Flows screen has open: a flow, a pipeline (scenario) or a chain, each by its id. */
sealed class PipelineSelection {
    abstract val id: String

    data class FlowRef(override val id: String) : PipelineSelection()
    data class PipelineRef(override val id: String) : PipelineSelection()
    data class ChainRef(override val id: String) : PipelineSelection()
}
