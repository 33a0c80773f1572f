package app.ui.plugins

import kotlinx.coroutines.CoroutineScope

/** Coroutine scope, optional settings and session, and the key handed to a running flow. */
class FlowContext(
    val scope: CoroutineScope,
    val config: ChromeSettings?,
    val options: ChainLinkSession?,
    val key: String,
)
