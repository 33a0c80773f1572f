package app.ui.plugins

/** Where a chain run stands, as [ActiveLinkHolder] publishes it. */
sealed class LinkState {
    /** The chain run is at link [slots]; [target] is set when the link runs a nested chain. */
    class RunStep(private val target: String?, private val slots: Slot?) : LinkState() {
        fun target(): String? = target

        fun slots(): Slot? = slots
    }

    /** One chain link: its key and the chain's name for it. */
    class Slot(private val id: String, private val label: String) {
        fun id(): String = id

        fun label(): String = label
    }
}
