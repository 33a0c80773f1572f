package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Where the items of one tray sit, so the tray can draw its bubble (the "lens") behind the
 * selected one. Items register with [lensTrayItem] or [traySegment].
 */
@Stable
class LensTrayState {
    internal var trayOrigin by mutableStateOf(Offset.Zero)
    internal val itemBounds = mutableStateMapOf<Any, Rect>()

    /** [key]'s bounds in the tray's own coordinates, or null before it is laid out. */
    internal fun boundsOf(key: Any?): Rect? = key?.let { itemBounds[it] }?.translate(-trayOrigin)
}

@Composable
fun rememberLensTrayState(): LensTrayState = remember { LensTrayState() }

/**
 * A tray whose bubble, [radius]-rounded and filled with [bubbleFill], sits behind the item keyed
 * [bubbleKey]. An [interactive] tray slides the bubble to a newly selected item; otherwise it
 * jumps. While [ballActive] the bubble is drawn with an outline, as held.
 */
@Composable
fun Modifier.lensTray(
    state: LensTrayState,
    bubbleKey: Any?,
    ballActive: Boolean,
    radius: Dp,
    bubbleFill: Color,
    interactive: Boolean,
): Modifier {
    val target = state.boundsOf(bubbleKey)
    val bubble by animateRectAsState(target ?: Rect.Zero, if (interactive) tween(180) else snap(), label = "lens")
    val rim = ConductorChromeTokens.primary
    return onGloballyPositioned { state.trayOrigin = it.positionInWindow() }
        .drawBehind {
            if (target == null) return@drawBehind
            val corner = CornerRadius(radius.toPx())
            drawRoundRect(bubbleFill, bubble.topLeft, bubble.size, corner)
            if (ballActive) drawRoundRect(rim, bubble.topLeft, bubble.size, corner, style = Stroke(1.dp.toPx()))
        }
}

/** Registers this element as the tray item [key]; [onClick] is its click action for accessibility. */
fun Modifier.lensTrayItem(state: LensTrayState, key: Any, onClick: () -> Unit): Modifier =
    onGloballyPositioned { state.itemBounds[key] = it.boundsInWindow() }
        .semantics { onClick { onClick(); true } }

/** A segmented tray: a rounded groove whose bubble sits behind the segment keyed [selectedKey]. */
@Composable
fun Modifier.segmentTray(state: LensTrayState, selectedKey: Any?): Modifier =
    clip(RoundedCornerShape(10.dp))
        .background(ConductorChromeTokens.bg2)
        .lensTray(state, selectedKey, ballActive = false, radius = 8.dp, bubbleFill = ConductorChromeTokens.bg3, interactive = true)

/** One segment of a [segmentTray], keyed [key]; a click calls [onClick]. */
fun Modifier.traySegment(state: LensTrayState, key: Any, selected: Boolean, role: Role, onClick: () -> Unit): Modifier =
    onGloballyPositioned { state.itemBounds[key] = it.boundsInWindow() }
        .clip(RoundedCornerShape(8.dp))
        .selectable(selected = selected, role = role, onClick = onClick)
