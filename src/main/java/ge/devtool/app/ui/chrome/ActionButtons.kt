package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The height of the chrome's action buttons. */
val actionButtonHeight = 30.dp

/** The filled button for a screen's main action, with an optional leading [icon]. */
@Composable
fun PrimaryActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: IconDef? = null,
    onClick: () -> Unit,
) {
    // Modifier order matters here. clip comes before background, so the fill takes the rounded
    // shape. clickable comes before padding, so the padded edges also take clicks. When disabled
    // the button still draws, only dimmed, and clickable ignores presses.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier
            .height(actionButtonHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(ConductorChromeTokens.primary)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // spacedBy puts its 6dp gap only between children, so without an icon the label has no
        // leading gap.
        if (icon != null) Icon(icon, size = 10.dp, tint = Color.White)
        Text(label, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** The outlined button for secondary actions. */
@Composable
fun GhostActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The same shape feeds clip and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier
            .height(actionButtonHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = ConductorChromeTokens.text, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
