/*
 * Shows incoming notifications as a stack of toast cards in the bottom-right corner, one card per
 * notification. Two collectors keep one shared list in step. The first appends each new
 * notification with a fresh id and passes the list through trimQueue. The second drops entries
 * whose notification matches a dismissed one. Each card that is not persistent starts its own
 * timer, keyed by the entry's id, which removes it by id. The close chip and the action button
 * remove a card by id in the same way.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

import kotlinx.coroutines.delay

/**
 * Toast stack driven by [AppNotifications]. Entries are kept in arrival
 * order and capped at four stacked — when a 5th arrives, the oldest
 * *auto-dismiss* one is evicted so persistent toasts stay put.
 */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    // Every change assigns a new list instead of editing the old one, so Compose sees the new
    // value and recomposes.
    var toasts by remember { mutableStateOf<List<ToastEntry>>(emptyList()) }
    // The counter goes up before use, so the first entry gets id 1. Ids are unique for the life of
    // this host, which lets them serve as composition keys and as the handle for removal.
    var nextId by remember { mutableStateOf(0L) }

    // A Unit key starts the collector once when the host enters composition. It keeps running
    // until the host leaves composition.
    LaunchedEffect(Unit) {
        AppNotifications.events.collect { n ->
            nextId++
            toasts = trimQueue(toasts + ToastEntry(nextId, n))
        }
    }
    LaunchedEffect(Unit) {
        // Removal here goes by notification equality, not by id, so every entry equal to the
        // dismissed notification is dropped, duplicates included.
        AppNotifications.dismissEvents.collect { dismissed ->
            toasts = toasts.filter { it.notification != dismissed }
        }
    }

    // The collectors are declared above this return, so they keep running while no toasts are
    // shown.
    if (toasts.isEmpty()) return

    Column(
        modifier = modifier
            .uiId("app.toasts")
            .padding(end = 16.dp, bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Keying by id ties each card's state and timer to its own entry. Without it, removing an
        // earlier toast could shift a timer onto a different entry.
        toasts.forEach { entry ->
            key(entry.id) {
                // Auto-dismiss unless persistent; errors and warnings stay longer.
                val timeout = when (entry.notification.level) {
                    // For example, an ERROR toast that arrives at time t is removed at t + 12 s.
                    // An INFO or SUCCESS toast falls to the 5 s branch.
                    ToastLevel.ERROR -> 12_000L
                    ToastLevel.WARNING -> 12_000L
                    else -> 5_000L
                }
                // If an entry leaves the list before its timeout, its keyed block leaves
                // composition and cancels this effect. If the timer finishes after the entry is
                // already gone, the filter changes nothing.
                if (!entry.notification.persistent) {
                    LaunchedEffect(entry.id) {
                        delay(timeout)
                        toasts = toasts.filter { it.id != entry.id }
                    }
                }
                // A manual dismiss removes only this entry, even if another entry holds an equal
                // notification.
                ToastCard(
                    notification = entry.notification,
                    onDismiss = {
                        toasts = toasts.filter { it.id != entry.id }
                    },
                )
            }
        }
    }
}

@Composable
private fun ToastCard(notification: Notification, onDismiss: () -> Unit) {
    // The `when` covers all four levels, so every card gets one accent, which colours the bar, the
    // badge and the action border.
    val accent = when (notification.level) {
        ToastLevel.ERROR -> ConductorChromeTokens.fail
        ToastLevel.WARNING -> ConductorChromeTokens.warn
        ToastLevel.SUCCESS -> ConductorChromeTokens.pass
        ToastLevel.INFO -> ConductorChromeTokens.info
    }
    // IntrinsicSize.Min gives the row a height equal to its content, so the accent bar's
    // fillMaxHeight spans exactly the card.
    Row(
        modifier =
            Modifier
                .widthIn(min = 260.dp, max = 420.dp)
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(6.dp))
                .background(ConductorChromeTokens.bg2)
                .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Left accent bar.
        Box(
            modifier =
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(accent),
        )
        // Weight 1 gives the text column all the width left between the accent bar and the close
        // chip.
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Level badge.
                Text(
                    levelName(notification.level),
                    color = accent,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                )
            }
            Text(
                notification.title,
                color = ConductorChromeTokens.text,
                fontSize = 12.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Null, empty and whitespace-only subtitles take up no line at all.
            if (!notification.subtitle.isNullOrBlank()) {
                Text(
                    notification.subtitle,
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 11.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The action button appears only when the notification carries an action.
            notification.action?.let { action ->
                Box(
                    modifier =
                        Modifier
                            .padding(top = 4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .border(1.dp, accent, RoundedCornerShape(4.dp))
                            .clickable(role = Role.Button, onClickLabel = action.label) {
                                // The action runs before the card is removed, so it still runs
                                // even though clicking closes the toast.
                                action.action()
                                onDismiss()
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(action.label, color = accent, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Dismiss chip.
        Box(
            modifier =
                Modifier
                    .padding(4.dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Transparent)
                    .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            Text("×", color = ConductorChromeTokens.textMuted, fontSize = 14.sp)
        }
    }
}

/**
 * Maps each level to the fixed label shown in the badge.
 */
private fun levelName(level: ToastLevel): String =
    when (level) {
        ToastLevel.ERROR -> "ERROR"
        ToastLevel.WARNING -> "WARNING"
        ToastLevel.SUCCESS -> "SUCCESS"
        ToastLevel.INFO -> "INFO"
    }

/**
 * Stack cap — at most four visible. While there are more, evict the
 * oldest *auto-dismiss* toast so persistent ones stay pinned; if all
 * are persistent, the oldest one goes.
 */
private fun trimQueue(
    list: List<ToastEntry>,
): List<ToastEntry> {
    // Example: with five entries where id 1 is persistent and id 2 is not, id 2 is evicted. If all
    // five are persistent, id 1 is evicted.
    var trimmed = list
    while (trimmed.size > 4) {
        // Evict the oldest auto-dismissable entry.
        val victim = trimmed.firstOrNull { !it.notification.persistent } ?: trimmed.first()
        // The loop repeats until four or fewer remain, so a list of any length comes out capped.
        trimmed = trimmed - victim
    }
    return trimmed
}
