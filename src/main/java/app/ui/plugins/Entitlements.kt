package app.ui.plugins

/** What the license and the trial allow now: a license, or [trialDaysLeft] days of trial. */
data class Entitlements(val licensed: Boolean, val trialDaysLeft: Int) {
    val onTrial: Boolean get() = !licensed && trialDaysLeft > 0

    /** Neither licensed nor on trial: the licensed features stay locked. */
    val locked: Boolean get() = !licensed && trialDaysLeft == 0
}
