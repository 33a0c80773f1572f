/*
 * Supports dragging a tab between two rails, which are told apart by an isEnd flag.
 * rememberGhostTab keeps one RectSelectionState whose callbacks go through updated-state holders
 * to the current EditorSplit and label function. ghostBorder on each rail's container reports that
 * container's window bounds through setRect and rings the rail matching hoveredEnd.
 * TabGhostOverlay draws a pill for dragTarget near the pointer.
 */
package app.ui.plugins

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.InsetCards

import kotlin.math.roundToInt

private val BorderWidth = 2.dp

/** Remembers the split's [RectSelectionState] tab, with the latest [split] callbacks. */
@Composable
fun rememberGhostTab(split: EditorSplit, labelOf: (String) -> String): RectSelectionState {
    // Reading split and labelOf through these holders lets the state, built once, call the newest
    // values without being rebuilt.
    val latest = rememberUpdatedState(split)
    val latestLabel = rememberUpdatedState(labelOf)
    val tab = remember {
        RectSelectionState(
            onMoveTab = { name, toEnd -> latest.value.onMoveTab(name, toEnd) },
            isEnabled = { latest.value.flowId != null },
            onReorderTab = { name, position, onEnd -> latest.value.onReorderTab(name, position, onEnd) },
            labelOf = { latestLabel.value(it) },
        )
    }
    // Resets the tab state once the split has no flow.
    val flowId = split.flowId
    // Keyed on whether flowId is present, so the effect reruns only when that flips, not when one
    // flow id replaces another. It also runs on first composition and resets the state if there is
    // no flow then.
    LaunchedEffect(flowId != null) { if (flowId == null) tab.reset() }
    return tab
}

/** Floats a copy of the dragged tab under the pointer. */
@Composable
fun TabGhostOverlay(tab: RectSelectionState, containerOffset: Offset) {
    // Without a drag target nothing is drawn.
    val ghost = tab.dragTarget ?: return
    val density = LocalDensity.current
    NodePill(
        label = ghost.label,
        icon = ConductorIcons.tab,
        modifier = Modifier.offset {
            // Subtracting containerOffset moves the pointer into the container's space, then
            // GhostPointerOffset pushes the pill right and up. E.g. pointer (300, 200), container
            // (100, 50), 8dp right and 4dp up at density 2: x = 300 − 100 + 16 = 216, y = 200 − 50
            // − 8 = 142.
            IntOffset(
                x = (ghost.pointer.x - containerOffset.x + with(density) { GhostPointerOffset.right.toPx() }).roundToInt(),
                y = (ghost.pointer.y - containerOffset.y - with(density) { GhostPointerOffset.up.toPx() }).roundToInt(),
            )
        },
    )
}

/** Tags one rail's container: read its bounds, ring it while the hover lands here. */
@Composable
fun Modifier.ghostBorder(tab: RectSelectionState, isEnd: Boolean): Modifier =
    onGloballyPositioned { coords -> tab.setRect(isEnd, coords.boundsInWindow()) }
        .then(
            if (tab.hoveredEnd == isEnd) {
                // Only the rail whose isEnd equals hoveredEnd gets the ring.
                Modifier.border(
                    BorderWidth,
                    ConductorChromeTokens.indigo,
                    RoundedCornerShape(InsetCards.cornerRadius),
                )
            } else {
                // A rail that is not hovered gets no ring but still reports its bounds through
                // onGloballyPositioned.
                Modifier
            },
        )
