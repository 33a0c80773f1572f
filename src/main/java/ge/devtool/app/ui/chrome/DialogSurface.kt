/*
 * Shows a modal dialog as one fixed-width column with the inset cards' rounded corners, the
 * chrome's fill and strong border, 20dp of inner padding and its children spaced evenly apart. The
 * caller decides when to close it through onDismissRequest.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** A plain dialog: a [width] column in the chrome's card frame, its children [spacing] apart. */
@Composable
fun DialogSurface(onDismissRequest: () -> Unit, width: Dp, spacing: Dp, content: @Composable ColumnScope.() -> Unit) {
    // The dialog closes only through onDismissRequest; the caller must stop composing it for it to
    // go away.
    Dialog(onDismissRequest = onDismissRequest) {
        // One shape serves both the clip and the border, so the fill and the outline follow the
        // same corners.
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        // The clip comes before the background so the fill stays inside the rounded corners, and
        // the padding comes last so the children sit inside the border.
        Column(
            Modifier.width(width).clip(shape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}
