/*
 * Shows a history dialog for a HistoryPanel. It loads the panel's rows in a coroutine and picks
 * the first row. For the picked row it loads the old and new text and compares them line by line
 * with diffLines. Clicking a row in the left list changes the pick, and the right side draws the
 * marked lines, colored by kind. A revert button appears only when the panel has onRevert and a
 * row is picked. All three pieces of state are remembered per panel, so a different panel starts
 * from scratch.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PrimaryActionButton

/** The history dialog: a [HistoryPanel]'s rows on the left, the picked row's changes on the right. */
object SelectionPopup {
    @Composable
    fun Show(panel: HistoryPanel, onDismiss: () -> Unit) {
        // Null rows means they are still loading; an empty list means loading finished with
        // nothing to show.
        var rows by remember(panel) { mutableStateOf<List<HistoryListItem>?>(null) }
        var picked by remember(panel) { mutableStateOf<HistoryListItem?>(null) }
        var diff by remember(panel) { mutableStateOf<List<Pair<Char, String>>?>(null) }
        // Runs once per panel. The first row is picked as the rows arrive, which starts the diff
        // effect below.
        LaunchedEffect(panel) {
            rows = panel.load().also { picked = it.firstOrNull() }
        }
        // Runs again whenever the pick changes. Compose cancels the previous run, so a diff for a
        // row that is no longer picked is not applied.
        LaunchedEffect(panel, picked) {
            // Clearing the diff first makes the right side show Loading while the new pair is
            // fetched, instead of the previous row's diff.
            diff = null
            diff = picked?.let { row ->
                val (old, new) = panel.loadDiff(row)
                // A missing side counts as empty text, and "".lines() gives one empty line. So an
                // old null against new "a\nb" yields "+ a", "+ b", then "- " for the empty line.
                diffLines(old.orEmpty().lines(), new.orEmpty().lines())
            }
        }
        Dialog(onDismissRequest = onDismiss) {
            val shape = RoundedCornerShape(InsetCards.cornerRadius)
            Column(
                Modifier
                    .width(780.dp)
                    .height(500.dp)
                    .clip(shape)
                    .background(ConductorChromeTokens.bg1)
                    .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(panel.title, color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val loaded = rows
                    // Three states: loading, loaded but empty (shows panel.emptyMsg), or the row
                    // list beside the diff.
                    when {
                        loaded == null -> Text("Loading…", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                        loaded.isEmpty() -> Text(panel.emptyMsg, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                        else -> {
                            LazyColumn(Modifier.width(250.dp).fillMaxHeight()) {
                                // Rows are keyed by id, so an item keeps its identity when the
                                // list changes.
                                items(loaded, key = { it.id }) { row ->
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (row == picked) ConductorChromeTokens.accentBg else Color.Transparent)
                                            .clickable { picked = row }
                                            .padding(horizontal = 8.dp, vertical = 6.dp),
                                    ) {
                                        Text(row.time, color = ConductorChromeTokens.text, fontSize = 12.sp)
                                        Text(row.label, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, maxLines = 2)
                                    }
                                }
                            }
                            // The diff takes all width left over after the 250dp list.
                            DiffView(panel, diff, Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    GhostActionButton("Close", onClick = onDismiss)
                    // Copying onRevert and picked into locals lets the null check smart-cast them
                    // for the button's click.
                    val revert = panel.onRevert
                    val row = picked
                    if (revert != null && row != null) {
                        PrimaryActionButton("Revert to this version") {
                            // The revert runs with the picked row, then the dialog closes.
                            revert(row)
                            onDismiss()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun DiffView(panel: HistoryPanel, diff: List<Pair<Char, String>>?, modifier: Modifier) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "− ${panel.oldLabel}   + ${panel.newLabel} · ${panel.unitName}",
                color = ConductorChromeTokens.textDim,
                fontSize = 11.5.sp,
            )
            // The diff is null while a picked row's texts load, and also when no row is picked.
            if (diff == null) {
                Text("Loading…", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                return@Column
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // A '-' line is drawn in the fail color and a '+' line in the pass color; a kept
                // line is dim. The mark is printed before the text in the mono font.
                items(diff) { (mark, text) ->
                    val color = when (mark) {
                        '-' -> ConductorChromeTokens.fail
                        '+' -> ConductorChromeTokens.pass
                        else -> ConductorChromeTokens.textDim
                    }
                    Text("$mark $text", color = color, fontSize = 11.5.sp, fontFamily = AppFonts.mono)
                }
            }
        }
    }
}

/**
 * The lines of [old] and [new] in order, each marked ' ' (kept), '-' (removed) or '+' (added):
 * a longest-common-subsequence diff.
 */
internal fun diffLines(old: List<String>, new: List<String>): List<Pair<Char, String>> {
    // common[i][j] ends up as the length of the longest common subsequence of old from i and new
    // from j. The extra last row and column stay 0, standing for empty suffixes.
    val common = Array(old.size + 1) { IntArray(new.size + 1) }
    for (i in old.indices.reversed()) {
        for (j in new.indices.reversed()) {
            // Filled from the end, so both cells this one reads are already computed. A match
            // extends the diagonal; otherwise the better of skipping one old line or one new line
            // is kept.
            common[i][j] = if (old[i] == new[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
        }
    }
    val result = mutableListOf<Pair<Char, String>>()
    var i = 0
    var j = 0
    // Walks both lists from the start. Equal lines are kept, and otherwise the walk follows
    // whichever skip keeps the longer common run. For example, old [a, b] and new [a, c] give "
    // a", "+ c", "- b".
    while (i < old.size || j < new.size) {
        when {
            i < old.size && j < new.size && old[i] == new[j] -> { result += ' ' to old[i]; i++; j++ }
            // On a tie, an addition is taken before a removal. Once old is used up, every
            // remaining new line is an addition.
            j < new.size && (i == old.size || common[i][j + 1] >= common[i + 1][j]) -> result += '+' to new[j++]
            else -> result += '-' to old[i++]
        }
    }
    return result
}
