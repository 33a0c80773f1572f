package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The developer page's pretended license plan (dev builds). It only records the choice for the
 * page to show: the license in force is [DialogHost]'s, and a pretended plan never passes it or
 * unlocks anything. Null means no plan is pretended.
 */
object LicenseSimulator {
    private val plan = MutableStateFlow<LicensePlan?>(null)

    val pretended: StateFlow<LicensePlan?> = plan.asStateFlow()

    fun pretend(plan: LicensePlan?) {
        this.plan.value = plan
    }

    /** The plans a customer can be on, in the page's order. */
    enum class LicensePlan(val label: String) {
        FREE("Free"),
        TRIAL("Trial"),
        TRIAL_ENDED("Trial ended"),
    }
}
