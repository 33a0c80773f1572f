package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The developer page's update-policy overrides (dev builds); all off is the real policy. */
object UpdatePolicyStore {
    private val overrides = MutableStateFlow(UpdatePolicy())

    val state: StateFlow<UpdatePolicy> = overrides.asStateFlow()

    /** Applies [change] to the current overrides, so concurrent changes to other fields are kept. */
    fun update(change: (UpdatePolicy) -> UpdatePolicy) {
        overrides.update(change)
        PluginRegistry.policyChanged()
    }
}
