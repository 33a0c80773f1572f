package ge.devtool.app.ui.chrome

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/** A dialog's wanted [size], the [minSize] it never shrinks below, and its [margin] from the window edges. */
data class DialogGeometry(val size: DpSize, val minSize: DpSize, val margin: Dp)
