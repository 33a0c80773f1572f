package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

/** How side panels open, close and settle after a resize. */
val sidePanelAnimationSpec: AnimationSpec<Float> = tween(durationMillis = 220, easing = FastOutSlowInEasing)

/** A text style whose line box hugs the glyphs, for text set inside compact bars. */
fun tightTextStyle(fontSize: TextUnit, fontWeight: FontWeight): TextStyle = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    lineHeight = fontSize,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
