/*
 * Renders a read-only reference of keyboard shortcuts: a header row with a filter box, then a
 * column with one bordered section per group from the fixed shortcutGroups table.
 * KeyboardShortcuts holds the filter text as remembered state, and each edit in FilterInput
 * replaces it, which recomposes the list. For each group, filterShortcuts picks the matching rows,
 * and GroupSection draws the group only when at least one row is left, with ShortcutRow drawing
 * each row. The table is the only data source, so a new shortcut is added here as a label-to-keys
 * pair.
 */
@file:JvmName("ShortcutReferenceKt")

package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.TextInput

/**
 * Each pair is label to key text, and list order is display order. The key text is for display
 * only, so alternative bindings share one string, split by spaced slashes, and a query is matched
 * against that whole string. Labels such as "Move selection" repeat across groups but show as
 * separate rows in their own sections.
 */
private val shortcutGroups =
  listOf(
    ShortcutGroup(
      "Shell",
      listOf(
        "Command palette" to "⌘K",
        "New flow…" to "⌘N",
        "Close editor tab" to "⌘W",
        "Split editor" to "⌘\\",
        "Toggle Inspector" to "⌥I",
        "Toggle Commands panel" to "⌥C",
        "Settings" to "⌘,",
        "Close overlay" to "esc",
      ),
    ),
    ShortcutGroup(
      "Editor",
      listOf(
        "Undo" to "⌘Z",
        "Redo" to "⇧⌘Z",
        "Find" to "⌘F",
        "Find & replace" to "⌘R",
        "Go to line" to "⌘L",
        "Reformat file" to "⌥⌘L  /  ⇧⌥F",
        "Toggle comment" to "⌘/",
        "Duplicate line" to "⌘D",
        "Delete line" to "⌘⌫",
        "New line below" to "⇧↵",
        "Move lines" to "⇧⌥↑ ↓",
        "Extend / shrink selection" to "⌥↑  /  ⌥↓",
        "Command reference" to "⌘Q  /  F1",
        "Parameter info" to "⌘P",
        "Zoom in / out / reset" to "⌘=  /  ⌘-  /  ⌘0",
        "Structure popup" to "⌘F12",
        "Trigger completion" to "⌘Space",
        "Quick fix" to "⌥↵",
      ),
    ),
    ShortcutGroup(
      "Project tree",
      listOf(
        "Rename" to "⇧F6",
        "Copy / cut / paste" to "⌘C  /  ⌘X  /  ⌘V",
        "Move to folder" to "F6",
        "Delete" to "⌫",
        "Undo delete" to "⌘Z",
      ),
    ),
    ShortcutGroup(
      "Context menus",
      listOf(
        "Move selection" to "↑ ↓",
        "Open / close submenu" to "→  /  ←",
        "Choose" to "↵",
        "Close" to "esc",
      ),
    ),
    ShortcutGroup(
      "Completion popup",
      listOf(
        "Move selection" to "↑ ↓",
        "Accept" to "↵  /  ⇥",
        "Dismiss" to "esc",
      ),
    ),
    ShortcutGroup(
      "Palette & pickers",
      listOf(
        "Move selection" to "↑ ↓",
        "Open" to "↵",
        "Run flow" to "⇧↵",
        "Filter to flows" to "#",
        "Filter to commands" to ">",
      ),
    ),
    ShortcutGroup(
      "Flow editor dialog",
      listOf(
        "Run flow" to "⌘↵",
        "Close" to "esc",
      ),
    ),
  )

// A blank query keeps every row; otherwise the label or the keys must contain it, ignoring case.
private fun filterShortcuts(group: ShortcutGroup, query: String): List<Pair<String, String>> =
  group.items.filter {
    // For example, query "zoom" keeps "Zoom in / out / reset" through its label, and "esc" keeps
    // "Close overlay" through its keys. A query of spaces only counts as blank, so every row is
    // kept.
    query.isBlank() ||
      it.first.contains(query, ignoreCase = true) ||
      it.second.contains(query, ignoreCase = true)
  }

@Composable
fun KeyboardShortcuts() {
  // The query starts empty, so every group shows on first display; remember keeps it across
  // recompositions of this composable.
  var query by remember { mutableStateOf("") }
  Row(
    modifier = Modifier.padding(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Bottom,
  ) {
    Text(
      "Keyboard shortcuts",
      color = ConductorChromeTokens.text,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
    )
    // weight(1f) lets this note take the width the title and filter box leave free, which pushes
    // the filter box to the right end of the row.
    Text(
      "Reference only — bindings are not yet re-mappable. " +
        "⌘ is ⌃ on Windows/Linux.",
      modifier = Modifier.padding(bottom = 1.dp).weight(1f),
      color = ConductorChromeTokens.textMuted,
      fontSize = 11.5.sp,
    )
    // The callback writes straight into query, so each edit filters the list below on the next
    // recomposition.
    FilterInput(query, { query = it })
  }
  Column(
    modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp).padding(bottom = 18.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    // A group whose rows are all filtered out is skipped entirely. A query that matches nothing
    // leaves the column empty, with no placeholder message.
    for (group in shortcutGroups) {
      val rows = filterShortcuts(group, query)
      if (rows.isNotEmpty()) GroupSection(group.name, rows)
    }
  }
}

@Composable
private fun FilterInput(query: String, onQueryChange: (String) -> Unit) {
  TextInput(
    query,
    onQueryChange,
    modifier = Modifier.width(180.dp),
    placeholder = "Filter…",
  )
}

@Composable
private fun GroupSection(name: String, rows: List<Pair<String, String>>) {
  // The clip comes before the border and uses the same shape, so the header's background cannot
  // paint past the rounded corners.
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(6.dp))
        .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp))
  ) {
    Box(
      modifier =
        Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
      Text(
        name.uppercase(),
        color = ConductorChromeTokens.textDim,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
      )
    }
    // This divider always separates the header from the first row, because GroupSection is only
    // called with a non-empty list.
    HDivider()
    // A divider goes only before rows after the first, so no divider follows the last row and the
    // outer border closes the box.
    rows.forEachIndexed { i, (label, keys) ->
      if (i > 0) HDivider()
      ShortcutRow(label, keys)
    }
  }
}

@Composable
private fun ShortcutRow(label: String, keys: String) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) makes the label fill the free width, which keeps the key chip at the right end
    // however long the label is.
    Text(
      label,
      color = ConductorChromeTokens.text,
      fontSize = 12.sp,
      modifier = Modifier.weight(1f),
    )
    Box(
      modifier =
        Modifier.clip(RoundedCornerShape(4.dp))
          .background(ConductorChromeTokens.bg2)
          .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(4.dp))
          .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
      // A monospace font keeps the symbols and slashes in the key text evenly spaced inside the
      // chip.
      Text(
        keys,
        color = ConductorChromeTokens.text,
        fontSize = 11.sp,
        fontFamily = AppFonts.mono,
      )
    }
  }
}
