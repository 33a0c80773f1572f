package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** A wait-timeout option's label ("10s", "Custom") as [DurationLambda] shows it. */
@Composable
fun TimeoutLabel(text: String) {
    Text(text, fontSize = 12.sp)
}
