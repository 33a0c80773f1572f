/*
 * Shows the project picker as a focusable popup: a scrolling list of entries, then two action
 * buttons. The entry whose id equals activeVersionId gets a tinted background and a check mark.
 * When no id matches, nothing is marked. Every choice first calls its own callback and then
 * onDismiss, so the caller always gets a close request after acting.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.uiId

/**
 * The project switcher under the top bar's project pill: the projects ([versions]) with the open
 * one ([activeVersionId]) checked, "New or open…" ([onCloseAll]) and "Close project"
 * ([onClearVersion]). Picking a project or an action also closes it.
 */
@Composable
fun VersionSection(
    versions: List<DeviceEntry>,
    activeVersionId: String?,
    onDismiss: () -> Unit,
    onSelectVersion: (DeviceEntry) -> Unit,
    onCloseAll: () -> Unit,
    onClearVersion: () -> Unit,
) {
    // focusable = true lets the popup take key input, and an outside click or back reaches
    // onDismissRequest. A zero offset places it at its anchor's position.
    Popup(offset = IntOffset(0, 0), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // Clipping before the background keeps the fill inside the rounded corners that the border
        // also follows.
        Column(
            Modifier.uiId("shell.projectPicker")
                .width(300.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ConductorChromeTokens.bg2)
                .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(8.dp)),
        ) {
            Text(
                "Projects",
                Modifier.padding(start = 14.dp, top = 10.dp, bottom = 8.dp),
                color = ConductorChromeTokens.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            HDivider()
            // The list stops growing at 320dp and scrolls beyond that, so many projects never push
            // the action row off the popup.
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
                for (entry in versions) {
                    val active = entry.id == activeVersionId
                    // The outer padding and clip come before clickable, so the highlight and
                    // ripple are inset and rounded. The inner padding only spaces the text.
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (active) ConductorChromeTokens.bg3 else Color.Transparent)
                            .clickable(role = Role.Button) {
                                // The pick is reported before the close request. The buttons below
                                // keep the same order.
                                onSelectVersion(entry)
                                onDismiss()
                            }
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The weight and ellipsis keep a long label to one line and leave room for
                        // the check mark.
                        Text(
                            entry.label,
                            Modifier.weight(1f),
                            color = ConductorChromeTokens.text,
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (active) {
                            // The 14dp box centres the 12dp check so marked rows line up.
                            Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                                Icon(ConductorIcons.check, size = 12.dp, tint = ConductorChromeTokens.indigo)
                            }
                        }
                    }
                }
            }
            HDivider()
            // spacedBy with Alignment.End packs both buttons against the right edge, 8dp apart.
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // This button calls onCloseAll, not a separate new-project callback.
                GhostActionButton("New or open…") {
                    onCloseAll()
                    onDismiss()
                }
                // This button clears the open project through onClearVersion, then closes the
                // popup.
                GhostActionButton("Close project") {
                    onClearVersion()
                    onDismiss()
                }
            }
        }
    }
}
