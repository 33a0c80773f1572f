package app.ui.plugins

/** The floating run panel's actions: fold it into its chip, bring it back, close it, show the results, run again. */
data class ActionSet(
    val hide: () -> Unit,
    val expand: () -> Unit,
    val close: () -> Unit,
    val viewResults: () -> Unit,
    val retry: () -> Unit,
)
