package app.ui.plugins

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

/**
 * The dictionary panel's content: its rows ([tabs]: glossary entries, then scenario and chain
 * slots), each key's label ([texts]), the panel's [processState] kept across rebuilds, the host's
 * [registry], and [write], which stores a row's new value.
 */
@Stable
class DictionaryPanelState(
    val tabs: List<ListItem>,
    val texts: Map<String, String>,
    val processState: MutableState<Any?>,
    val registry: Any?,
    val write: (String, String) -> Unit,
)
