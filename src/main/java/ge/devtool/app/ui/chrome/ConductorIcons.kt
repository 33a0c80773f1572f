/*
 * Names each chrome icon, gives it a shape from Glyphs, and draws it. Icon fills a square box with
 * the tint, clipped to the icon's shape. IconButton wraps any icon content in a clickable row that
 * also prints a short label. An icon's look depends only on its shape and tint, so the same
 * IconDef can be drawn at any size or colour.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The chrome's icons, each a placeholder of its own solid shape. */
object ConductorIcons {
    /**
     * Several icons share a Glyphs factory and differ only in its arguments: warning and updates
     * differ only in hollow, and warning and play differ only in the angle.
     */
    val android = IconDef("android", Glyphs.polygon(6))
    val apple = IconDef("apple", Glyphs.circle)
    val appearance = IconDef("appearance", Glyphs.halfDisc(180f))
    val artifactory = IconDef("artifactory", Glyphs.polygon(4, 45f, hollow = true))
    val bolt = IconDef("bolt", Glyphs.star(4))
    val caret = IconDef("caret", Glyphs.polygon(3, 90f))
    val check = IconDef("check", Glyphs.polygon(4))
    val clock = IconDef("clock", Glyphs.ring)
    val close = IconDef("close", Glyphs.plus(45f))
    val developer = IconDef("developer", Glyphs.bar(horizontal = true))
    val device = IconDef("device", Glyphs.bar(horizontal = false))
    val folder = IconDef("folder", Glyphs.roundedSquare)
    val globe = IconDef("globe", Glyphs.polygon(8, 22.5f))
    val info = IconDef("info", Glyphs.polygon(5, -90f))
    val play = IconDef("play", Glyphs.polygon(3))
    val plugin = IconDef("plugin", Glyphs.polygon(6, hollow = true))
    val plus = IconDef("plus", Glyphs.plus())
    val refresh = IconDef("refresh", Glyphs.polygon(5, -90f, hollow = true))
    val search = IconDef("search", Glyphs.halfDisc(0f))
    val settings = IconDef("settings", Glyphs.star(8))
    val setup = IconDef("setup", Glyphs.star(6))
    val shortcuts = IconDef("shortcuts", Glyphs.square)
    val storage = IconDef("storage", Glyphs.polygon(8, 22.5f, hollow = true))
    val tab = IconDef("tab", Glyphs.halfDisc(-90f))
    val updates = IconDef("updates", Glyphs.polygon(3, -90f, hollow = true))
    val warning = IconDef("warning", Glyphs.polygon(3, -90f))
}

/** Draws [icon] as its solid shape in [tint], [size] square. */
@Composable
@JvmName("Icon_PP81a7o")
fun Icon(
    icon: IconDef,
    contentDescription: String? = null,
    size: Dp = 14.dp,
    tint: Color = ConductorChromeTokens.textDim,
    modifier: Modifier = Modifier,
) {
    // The description is attached only when one is given. background(tint, icon.shape) both paints
    // the box and gives it its shape, with no separate clip.
    Box(
        modifier
            .size(size)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
            .background(tint, icon.shape),
    )
}

/**
 * A borderless button around an [icon]. The placeholder icons are bare shapes, so the button
 * also shows its [contentDescription] (up to the first comma) as a word.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    icon: @Composable () -> Unit,
) {
    // heightIn sets only a minimum height, and the row's width grows with the icon and label. clip
    // comes before clickable, so the press indication stays inside the rounded corners.
    // mergeDescendants makes the icon and label one accessibility node, read with the full
    // description.
    Row(
        modifier
            .heightIn(min = size)
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        icon()
        // Only the text before the first comma is shown. For example, "Settings, opens panel"
        // shows "Settings", and with no comma the whole description shows.
        Text(contentDescription.substringBefore(','), color = ConductorChromeTokens.textDim, fontSize = 11.sp, maxLines = 1)
    }
}
