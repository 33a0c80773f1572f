package app.ui.plugins

import kotlinx.coroutines.CoroutineScope

/** What a flow file's actions run with: a scope, a folder opener, the git session and the path from the repository to the project. */
class FlowContext(
    val scope: CoroutineScope,
    val folderOpener: ChromeSettings?,
    val gitSession: ChainLinkSession?,
    val gitPathPrefix: String,
)
