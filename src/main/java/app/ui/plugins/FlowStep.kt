package app.ui.plugins

/** A flow reference: either a chain or a pipeline, each identified by its id. */
sealed class FlowStep {
    /**
     * Data classes, so two steps of one kind with the same id compare equal.
     */
    data class Chain(val id: String) : FlowStep()
    data class Pipeline(val id: String) : FlowStep()
}
