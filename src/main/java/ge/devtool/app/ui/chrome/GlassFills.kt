package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The translucent fills of the glass appearances. */
object GlassFills {
    /** A card's fill. */
    val card: Color @Composable get() = ConductorChromeTokens.bg1

    /** A card's edge. */
    val rim: Color @Composable get() = ConductorChromeTokens.border

    /** A denser fill for surfaces over busy content, such as dialogs. */
    val frost: Color
        @Composable get() =
            if (ConductorChromeTokens.palette === ConductorChromeTokens.DarkGlass) Color(0xEB1A1F2B) else Color(0xEBF4F6FB)
}

/** The panel fill: translucent under the glass appearances, solid otherwise. */
@Composable
fun Modifier.glassFill(): Modifier =
    background(if (ConductorChromeTokens.isGlass) GlassFills.card else ConductorChromeTokens.bg1)

/** The frosted fill of a floating glass surface. */
@Composable
fun Modifier.frostedGlassFill(): Modifier = background(GlassFills.frost)

/** Lifts a floating surface of [shape] off the content below with a soft shadow. */
fun Modifier.glassLift(shape: Shape): Modifier = shadow(18.dp, shape, clip = false)
