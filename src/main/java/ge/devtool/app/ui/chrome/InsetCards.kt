package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The inset cards' spacing: the [gap] around and between them and their [cornerRadius]. */
object InsetCards {
    val gap = 8.dp
    val cornerRadius = 12.dp
}

/** A rounded card on the window background that holds one pane. */
@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(InsetCards.cornerRadius)
    Box(
        modifier
            .clip(shape)
            .background(if (ConductorChromeTokens.isGlass) GlassFills.card else ConductorChromeTokens.bg1)
            .border(1.dp, if (ConductorChromeTokens.isGlass) GlassFills.rim else ConductorChromeTokens.border, shape),
        content = content,
    )
}
