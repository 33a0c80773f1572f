package app.ui.plugins

/** What a failure card's panel offers beyond the card's own retry: running again from the failed step. */
data class ActionResult(val retryStep: (() -> Unit)? = null)
