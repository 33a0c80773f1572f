package ge.devtool.app.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntRect

/** The shell's anchor for the floating run panel and chip. */
object FloatingControls {
    /** The run launcher's bounds in window coordinates; null while no launcher is laid out. */
    var launcher: IntRect? by mutableStateOf(null)

    /** The run console's bounds in window coordinates (the chip keeps off it); null while none shows. */
    var console: IntRect? by mutableStateOf(null)
}
