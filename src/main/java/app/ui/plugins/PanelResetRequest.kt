package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A request to bring the panels back to their resting state: [pending] until a panel [acknowledge]s it. */
class PanelResetRequest {
    var pending by mutableStateOf(false)

    fun acknowledge() {
        pending = false
    }
}
