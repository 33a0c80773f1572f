/*
 * Draws the Dictionary tab from the panel state that LocalStyles.panelStateLocal() holds: the tabs
 * first, then a message or a lazy list of rows. Each row keeps its own draft of the value and
 * hands it to the state's write only when Save is pressed.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId

/**
 * The Dictionary tab: the dictionary screen's rows (glossary entries, then scenario steps and
 * chain links), each value edited in place and saved through the panel's write; [picked] marks
 * the step asked for.
 */
@Composable
fun DictionaryPanel(tabs: @Composable () -> Unit, picked: String?, modifier: Modifier = Modifier) {
    // May be null when no panel state is provided; the null check below then shows the empty
    // message.
    val state = LocalStyles.panelStateLocal().current
    Column(modifier.fillMaxHeight()) {
        tabs()
        val rows = state?.tabs.orEmpty()
        // A missing state and an empty row list both show the message and skip the list; the tabs
        // above are drawn either way.
        if (state == null || rows.isEmpty()) {
            Text("The project has no glossary entries or steps yet.", Modifier.padding(12.dp), color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
            return@Column
        }
        // weight(1f) gives the list whatever height the tabs leave.
        LazyColumn(Modifier.weight(1f)) {
            // Keying by row.id keeps each row's remembered draft with its row when rows are added
            // or move; the ids must be unique.
            items(rows, key = { it.id }) { row ->
                // A glossary row edits its value; a step or link edits the ref its label ends with.
                val value = if (row.id in state.texts) row.detail else row.label.substringAfterLast(" \u203a ")
                // The draft resets whenever the row or its stored value changes, so a value
                // written back through the rows replaces an unsaved edit.
                var draft by remember(row.id, value) { mutableStateOf(value) }
                Column(
                    Modifier.fillMaxWidth().background(if (row.id == picked) ConductorChromeTokens.accentBg else Color.Transparent)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(row.label, color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextInput(draft, { draft = it }, Modifier.weight(1f).uiId("dictionary.value.${row.id}"))
                        // Save stays enabled after a write until the rows come back with the new
                        // value, because value only changes when the state does.
                        GhostActionButton("Save", enabled = draft != value) { state.write(row.id, draft) }
                    }
                }
            }
        }
    }
}
