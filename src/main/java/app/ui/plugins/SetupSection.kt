@file:JvmName("SetupSection")

package app.ui.plugins

import androidx.compose.runtime.Composable

/** Library setup: not part of this build, so the page says so. */
@Composable
fun SetupContent() {
    PlaceholderNotice("Library setup")
}
