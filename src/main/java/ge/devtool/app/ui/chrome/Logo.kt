/*
 * Draws the app logo at 22dp, with the badge drawn on when the build flavor is dev, and draws
 * nothing if the image fails to load.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import app.ui.plugins.DevBadgeIcon
import ge.devtool.app.storage.AppFlavor

/** The app logo, 22dp; dev builds show it with the dev badge drawn on. */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    val dev = AppFlavor.isDev()
    // Keyed on the flavor so the bitmap loads once, not on every recomposition; a null result
    // returns early and leaves no empty box.
    val bitmap = remember(dev) { DevBadgeIcon.loadBadgedIcon(dev, shrink = false)?.toComposeImageBitmap() } ?: return
    Image(bitmap, contentDescription = "Dev Scenario", modifier = modifier.size(22.dp))
}
