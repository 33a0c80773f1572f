/*
 * Supplies a composable that fills all of its space with the theme's background color and draws
 * nothing else; getBoxContent returns one stored lambda, so callers get the same instance every
 * time.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Content that fills the window with the theme's background color (the window draws the
 * [ToastHost] above it).
 */
internal object DevBadgeContent {
    /**
     * Surface needs a content lambda; this empty one leaves it a plain background fill.
     */
    private val emptyContent: @Composable () -> Unit = @Composable { }

    private val boxContent: @Composable () -> Unit = @Composable { BoxContent() }

    fun getBoxContent(): @Composable () -> Unit = boxContent

    @Composable
    private fun BoxContent() {
        Box(Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                content = emptyContent
            )
        }
    }
}
