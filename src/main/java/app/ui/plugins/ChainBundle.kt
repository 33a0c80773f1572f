package app.ui.plugins

import kotlinx.coroutines.CoroutineScope

/** Session, run settings and coverage state, together with the scope they belong to. */
internal class ChainBundle(
    val source: ChainLinkSession?,
    val settings: RunInfo,
    val store: ChainCoverageState,
    private val scope: CoroutineScope,
)
