package app.ui.plugins

/** A scenario (pipeline) or chain, by id, as something a run preset is assigned to. */
sealed class EditTarget {
    abstract val key: String

    data class Pipeline(override val key: String) : EditTarget()

    data class Chain(override val key: String) : EditTarget()
}
