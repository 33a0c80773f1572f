package app.ui.plugins

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** How the projects list sits on the home screen: the full height, a readable width, some air. */
object ListModifiers {
    fun decorate(modifier: Modifier): Modifier = modifier.fillMaxSize().widthIn(max = 720.dp).padding(24.dp)
}
