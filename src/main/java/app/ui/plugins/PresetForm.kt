package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The run preset form's fields, from [existing] (null for a new preset), on the device picked among [serials]. */
class PresetForm(existing: PresetRecord?, serials: Set<String>) {
    var name by mutableStateOf(existing?.name.orEmpty())
    var device by mutableStateOf(existing?.device ?: serials.firstOrNull())
    var stopOnFailure by mutableStateOf(existing?.stopOnFailure ?: true)
    var timeoutSeconds by mutableStateOf(existing?.timeoutSeconds ?: 60)
    private val base = existing ?: DefaultFilterHolder.getDefaultFilter()

    fun toRecord(): PresetRecord =
        base.copy(name = name.trim(), device = device, stopOnFailure = stopOnFailure, timeoutSeconds = timeoutSeconds)
}
