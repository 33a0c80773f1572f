/*
 * Draws a one-line chip: a 10 dp indigo icon and a label on a bg3 background, clipped to and
 * outlined by the same 6 dp rounded shape. The caller's modifier comes first, so any size or
 * offset it sets applies outside the clip and border.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef

/** A small rounded chip with an icon and a label, e.g. a tab being dragged. */
@Composable
fun NodePill(label: String, icon: IconDef, modifier: Modifier = Modifier) {
    // One shape shared by clip and border keeps the outline on the clipped edge.
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier
            .clip(shape)
            .background(ConductorChromeTokens.bg3)
            .border(1.dp, ConductorChromeTokens.indigo, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, size = 10.dp, tint = ConductorChromeTokens.indigo)
        // maxLines = 1 keeps a long label from making the chip taller.
        Text(label, color = ConductorChromeTokens.text, fontSize = 12.sp, maxLines = 1)
    }
}
