package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The colours of the pill-shaped controls and the bars they sit on. */
object PillControls {
    /** A pill's outline. */
    val line: Color @Composable get() = ConductorChromeTokens.border

    /** A pill's fill, also the top bar's. */
    val pillColor: Color @Composable get() = ConductorChromeTokens.bg2

    /** The status bar's fill. */
    @Composable
    fun barColor(): Color = ConductorChromeTokens.bg1
}

/** Shapes a control as a pill: rounded ends, pill fill and outline. */
@Composable
fun Modifier.pillControl(): Modifier =
    clip(CircleShape).background(PillControls.pillColor).border(1.dp, PillControls.line, CircleShape)
