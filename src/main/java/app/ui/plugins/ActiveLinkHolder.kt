package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The link the running chain is at, published by the run session; null while no chain runs. */
internal object ActiveLinkHolder {
    private val link = MutableStateFlow<LinkState?>(null)

    /** This holder while a chain run publishes a link, else null. */
    fun current(): ActiveLinkHolder? = takeIf { link.value != null }

    fun flow(): StateFlow<LinkState?> = link.asStateFlow()

    fun publish(state: LinkState?) {
        link.value = state
    }
}
