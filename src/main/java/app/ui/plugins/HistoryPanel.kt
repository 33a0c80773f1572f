package app.ui.plugins

/**
 * A history dialog's content: its wording, how to [load] its rows, how to load one row's
 * before and after texts ([loadDiff]), and, where a row can be brought back, [onRevert].
 */
class HistoryPanel(
    val title: String,
    val unitName: String,
    val oldLabel: String,
    val newLabel: String,
    val emptyMsg: String,
    val load: suspend () -> List<HistoryListItem>,
    val loadDiff: suspend (HistoryListItem) -> Pair<String?, String?>,
    val onRevert: ((HistoryListItem) -> Unit)? = null,
)
