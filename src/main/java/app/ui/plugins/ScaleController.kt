package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.serializer

/** The flow editor's text scale, kept in [SettingsStore]; the slider, the zoom keys and a pinch move it. */
object ScaleController {
    private const val KEY = "editorScale"
    private val range = 0.75f..2f
    private val scale = MutableStateFlow(SettingsStore.get(KEY, Float.serializer()) ?: 1f)

    fun scale(): StateFlow<Float> = scale.asStateFlow()

    fun range(): ClosedFloatingPointRange<Float> = range

    fun setScale(value: Float) {
        val next = value.coerceIn(range)
        scale.value = next
        SettingsStore.set(KEY, Float.serializer(), next)
    }

    /** A trackpad pinch: [magnification] is the change since the last event, e.g. 0.05 for 5% larger. */
    fun applyZoom(magnification: Double) = setScale(scale.value * (1f + magnification.toFloat()))
}
