package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The developer page's pretended license plan (dev builds). The gates read the license in force
 * ([DialogHost]'s) through [narrow]: a pretended plan takes away what it lacks, and never passes
 * the license or the trial or unlocks anything they don't. Null means no plan is pretended.
 */
object LicenseSimulator {
    private val plan = MutableStateFlow<LicensePlan?>(null)

    val pretended: StateFlow<LicensePlan?> = plan.asStateFlow()

    fun pretend(plan: LicensePlan?) {
        this.plan.value = plan
    }

    /** [real] as the pretended plan narrows it; where the plan would be wider, [real] stays. */
    fun narrow(real: Entitlements): Entitlements = when (plan.value) {
        null -> real
        LicensePlan.FREE, LicensePlan.TRIAL_ENDED -> Entitlements(licensed = false, trialDaysLeft = 0)
        LicensePlan.TEAM -> if (real.locked) real else real.copy(licensed = true)
        LicensePlan.TRIAL -> if (real.locked) real else Entitlements(licensed = false, trialDaysLeft = maxOf(real.trialDaysLeft, 1))
    }

    /** The plans a customer can be on, in the page's order. */
    enum class LicensePlan(val label: String) {
        FREE("Free"),
        TEAM("Team"),
        TRIAL("Trial"),
        TRIAL_ENDED("Trial ended"),
    }
}
