/*
 * Shows the open project's latest git commit as a one-line clickable pill in the top bar. A
 * producer coroutine asks the session for a single log entry and recomposes when it answers. Until
 * then, or when git fails or finds no commits, the pill reads "no commits".
 */
package app.ui.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.pillControl

/**
 * The top bar's git pill for the open project ([entryId]): its latest commit from [session];
 * a click calls [onFullReset].
 */
@Composable
fun ChangeRow(session: ChainLinkSession, entryId: String, onFullReset: () -> Unit) {
    // Restarts whenever the session or the entry id changes, and holds null until the log call
    // returns.
    val latest = produceState<ChainLinkSession.Commit?>(null, session, entryId) {
        // "." is taken relative to the repository's top, where git runs, so this is the newest
        // commit anywhere in the repository, not only under the project's prefix. A failed call or
        // an empty log leaves null.
        value = session.log(".", 1).getOrNull()?.firstOrNull()
    }.value
    Row(
        Modifier.height(26.dp)
            .widthIn(max = 280.dp)
            .pillControl()
            .clickable(role = Role.Button, onClick = onFullReset)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("git", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono)
        // For hash "a1b2c3d" and subject "Fix login" this reads "a1b2c3d Fix login". A long
        // subject is cut with an ellipsis inside the pill's 280dp maximum width.
        Text(
            latest?.let { "${it.hash} ${it.subject}" } ?: "no commits",
            color = ConductorChromeTokens.textDim,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
