package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The "trial has ended" dialog's state: the key typed, the last refusal, and whether it was put away. */
class LicenseDialogState {
    var key by mutableStateOf("")
    var message by mutableStateOf<String?>(null)
    var checking by mutableStateOf(false)
    var dismissed by mutableStateOf(false)
}
