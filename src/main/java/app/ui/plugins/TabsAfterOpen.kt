package app.ui.plugins

/** The tab list after an open, with its optional [swap]. */
internal data class TabsAfterOpen(
    val tabs: List<String>,
    val swap: PreviewSwap?,
)
